/*
 * Turns a registered plugin type and name into either a lambda returning no fields, a lambda that
 * reads required fields from a KS script, or an instance of a Java class created by reflection.
 * The same three outcomes apply to credit and recalculation plugins.
 */
package kd.scmc.ccm.business.plugin;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.recalculate.IRecalculatePlugin;
import kd.scmc.ccm.common.ks.KsLoader;

/**
 * 按单据策略登记的插件类型和名称创建插件：名称为空时是不需要字段的插件，类型 ks 为 KS 脚本，
 * 其他为 Java 类名
 */
public class PluginFactory {

	private static final String TYPE_KS = "ks";
	/** KS 脚本中登记插件所需字段（逗号分隔）的键 */
	private static final String KEY_REQUIRED_FIELDS = "requiredfields";

	private PluginFactory() {
	}

	public static ICreditPlugin getCreditPlugin(String type, String name) {
		if (StringUtils.isBlank(name)) {
			return entityKey -> Collections.emptyList();
		}
		if (TYPE_KS.equals(type)) {
			// The script is loaded on every getRequiredFields call, not when the plugin is
			// created, and the entity key is ignored.
			return entityKey -> getScriptRequiredFields(name);
		}
		return newInstance(name, ICreditPlugin.class);
	}

	public static IRecalculatePlugin getRecalculatePlugin(String type, String name) {
		if (StringUtils.isBlank(name)) {
			return entityKey -> Collections.emptyList();
		}
		if (TYPE_KS.equals(type)) {
			return entityKey -> getScriptRequiredFields(name);
		}
		return newInstance(name, IRecalculatePlugin.class);
	}

	private static List<String> getScriptRequiredFields(String scriptName) {
		List<String> fields = new LinkedList<>();
		Map<String, String> script = new KsLoader().getScript(scriptName);
		// A missing script or a blank entry yields an empty list; for example, "a, ,b " gives [a,
		// b] after trimming and dropping blank pieces.
		if (script != null && StringUtils.isNotBlank(script.get(KEY_REQUIRED_FIELDS))) {
			for (String field : script.get(KEY_REQUIRED_FIELDS).split(",")) {
				if (StringUtils.isNotBlank(field)) {
					fields.add(field.trim());
				}
			}
		}
		return fields;
	}

	private static <T> T newInstance(String className, Class<T> pluginType) {
		try {
			// The class needs an accessible no-argument constructor; a missing class, a failing
			// constructor or a wrong type all surface as KDBizException naming the class.
			return pluginType.cast(Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new KDBizException(String.format("插件“%s”无法创建：%s", className, e));
		}
	}
}
