package kd.scmc.ccm.business.plugin;

import java.util.List;

/**
 * 信用检查插件
 */
public interface ICreditPlugin {

	/**
	 * @return 插件需要从单据读取的字段
	 */
	List<String> getRequiredFields(String entityKey);
}
