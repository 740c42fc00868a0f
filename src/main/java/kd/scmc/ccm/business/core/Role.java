/*
 * Immutable snapshot of a ccm_role record's id, type, name and entity, copied once in the
 * constructor, so later changes to the record do not show here.
 */
package kd.scmc.ccm.business.core;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信控角色（ccm_role）
 */
public class Role {

	private final long id;
	private final String roleType;
	private final String roleName;
	private final String baseDataKey;

	public Role(DynamicObject roleRecord) {
		// Dimension value lookups match roles by this id alone.
		this.id = roleRecord.getLong("id");
		this.roleType = roleRecord.getString("roletype");
		this.roleName = roleRecord.getString("name");
		// 基础资料实体，引用的主键即实体编码
		this.baseDataKey = roleRecord.getString("entity");
	}

	public long getId() {
		return id;
	}

	public String getRoleType() {
		return roleType;
	}

	public String getRoleName() {
		return roleName;
	}

	public String getBaseDataKey() {
		return baseDataKey;
	}
}
