/*
 * Immutable pair of a dimension id and its ordered roles; DimensionValue maps the i-th text piece
 * to the i-th role.
 */
package kd.scmc.ccm.business.core;

import java.util.List;

/**
 * 授信维度：按顺序排列的角色
 */
public class Dimension {

	private final long id;
	private final List<Role> roles;

	public Dimension(long id, List<Role> roles) {
		this.id = id;
		this.roles = roles;
	}

	public long getId() {
		return id;
	}

	public List<Role> getRoles() {
		return roles;
	}
}
