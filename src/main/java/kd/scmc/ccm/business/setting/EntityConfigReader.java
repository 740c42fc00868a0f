/*
 * Turns a configuration record into an EntityConfig. Each of the six common keys becomes a Field
 * built from the property of the same name, and each dimensions row maps its role id to a Field
 * built from its rolekey.
 */
package kd.scmc.ccm.business.setting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.Field;

/**
 * 读取信控实体配置
 */
public class EntityConfigReader {

	private static final List<String> COMMON_KEYS = Arrays.asList(EntityConfig.ORG_KEY, EntityConfig.CURRENCY_KEY,
			EntityConfig.BILLDATE_KEY, EntityConfig.BASEUNIT_KEY, EntityConfig.BASEQTY_KEY,
			EntityConfig.LINETYPE_KEY);

	/**
	 * 配置的主键即单据实体标识；未设置的通用字段为空键 ""
	 */
	public EntityConfig toConfigObj(DynamicObject entityConfig) {
		Map<String, Field> commonFields = new HashMap<>(COMMON_KEYS.size());
		for (String key : COMMON_KEYS) {
			commonFields.put(key, new Field(entityConfig.getString(key)));
		}
		// Insertion order keeps the row order; a repeated role id keeps its first position but
		// takes the later row's field.
		Map<Long, Field> roleFields = new LinkedHashMap<>();
		for (DynamicObject row : entityConfig.getDynamicObjectCollection("dimensions")) {
			roleFields.put(row.getLong("role"), new Field(row.getString("rolekey")));
		}
		return new EntityConfig(entityConfig.getString("id"), commonFields, roleFields);
	}
}
