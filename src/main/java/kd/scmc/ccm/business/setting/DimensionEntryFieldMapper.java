/*
 * Loads a dimension once in the constructor and keeps one Role per entry row, in row order. A
 * role's position is both the numeric suffix of its role and roletype field names and the index
 * that getBaseDataKey resolves.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 维度角色与单据字段的映射：维度第 i 个角色的值在 role&lt;i&gt;，其基础资料类型在 roletype&lt;i&gt;
 */
public class DimensionEntryFieldMapper {

	private static final String ROLE_FIELD = "role";
	private static final String ROLE_TYPE_FIELD = "roletype";

	private final List<Role> roles = new ArrayList<>();

	public DimensionEntryFieldMapper(Object dimensionId) {
		DynamicObject dimension = new OrmFacade().loadSingle(dimensionId, "ccm_dimension");
		// The list follows the entry order, which fixes which numbered field belongs to which
		// role.
		for (DynamicObject row : dimension.getDynamicObjectCollection("entry")) {
			roles.add(new Role(row.getDynamicObject("role")));
		}
	}

	public List<String> getRoleFieldKeys() {
		return numbered(ROLE_FIELD);
	}

	public List<String> getFieldTypeKeys() {
		return numbered(ROLE_TYPE_FIELD);
	}

	/**
	 * @param key 类型字段（roletype&lt;i&gt;）或角色类型（如 CUSTOMER）
	 * @return 对应角色的基础资料实体，没有时为 null
	 */
	public String getBaseDataKey(String key) {
		if (key.startsWith(ROLE_TYPE_FIELD)) {
			// Example: roletype2 with three roles gives the third role's base data key; with only
			// two roles it gives null.
			int index = Integer.parseInt(key.substring(ROLE_TYPE_FIELD.length()));
			return index < roles.size() ? roles.get(index).getBaseDataKey() : null;
		}
		// Any other key is treated as a role type, and the first role with that type wins.
		for (Role role : roles) {
			if (key.equals(role.getRoleType())) {
				return role.getBaseDataKey();
			}
		}
		return null;
	}

	private List<String> numbered(String prefix) {
		// Example: two roles give role0 and role1; a dimension with no roles gives an empty list.
		List<String> fields = new ArrayList<>(roles.size());
		for (int i = 0; i < roles.size(); i++) {
			fields.add(prefix + i);
		}
		return fields;
	}
}
