package kd.scmc.ccm.business.recalculate;

import java.util.List;

/**
 * 信用重算插件
 */
public interface IRecalculatePlugin {

	/**
	 * @return 插件需要从单据读取的字段
	 */
	List<String> getRequiredFields(String entityKey);
}
