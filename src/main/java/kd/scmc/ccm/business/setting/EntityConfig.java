/*
 * Holds one entity's credit-control configuration: the entity key, the common fields looked up by
 * configuration key, and the role fields looked up by role id. The package-private constructor and
 * the key constants are there for EntityConfigReader in the same package.
 */
package kd.scmc.ccm.business.setting;

import java.util.Map;

import kd.scmc.ccm.business.core.Field;

/**
 * 信控实体配置（ccm_entityconfig）：单据的通用信控字段及角色字段
 */
public class EntityConfig {

	/**
	 * Each value is both the map key used here and the property name that EntityConfigReader reads
	 * from the configuration record, so renaming one breaks the other.
	 */
	static final String ORG_KEY = "orgKey";
	static final String CURRENCY_KEY = "currencyKey";
	static final String BILLDATE_KEY = "billdateKey";
	static final String BASEUNIT_KEY = "baseunitKey";
	static final String BASEQTY_KEY = "baseqtyKey";
	static final String LINETYPE_KEY = "linetypekey";

	private final String entityKey;
	/** 配置键 -> 单据字段 */
	private final Map<String, Field> commonFields;
	/** 角色id -> 单据字段 */
	private final Map<Long, Field> creditRolesKeyMap;

	/**
	 * The maps are kept as given, not copied, so any later change by the code that built them
	 * shows through the getters.
	 */
	EntityConfig(String entityKey, Map<String, Field> commonFields, Map<Long, Field> creditRolesKeyMap) {
		this.entityKey = entityKey;
		this.commonFields = commonFields;
		this.creditRolesKeyMap = creditRolesKeyMap;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public Field getOrgField() {
		// Gives null only if the map lacks the key; EntityConfigReader always puts all six keys.
		return commonFields.get(ORG_KEY);
	}

	public Field getCurrencyField() {
		return commonFields.get(CURRENCY_KEY);
	}

	public Field getBillDateField() {
		return commonFields.get(BILLDATE_KEY);
	}

	public Field getBaseUnitField() {
		return commonFields.get(BASEUNIT_KEY);
	}

	public Field getBaseQtyField() {
		return commonFields.get(BASEQTY_KEY);
	}

	public Field getLineTypeFileld() {
		return commonFields.get(LINETYPE_KEY);
	}

	public Map<Long, Field> getCreditRolesKeyMap() {
		return creditRolesKeyMap;
	}
}
