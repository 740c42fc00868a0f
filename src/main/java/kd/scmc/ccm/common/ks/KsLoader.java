/*
 * Fetches a named script's key-value map straight from ScriptStore, with no caching.
 */
package kd.scmc.ccm.common.ks;

import java.util.Map;

import kd.bos.host.ScriptStore;

/**
 * KS 脚本加载
 */
public class KsLoader {

	/**
	 * @return 脚本的键值，脚本不存在时为 null
	 */
	public Map<String, String> getScript(String name) {
		return ScriptStore.get(name);
	}
}
