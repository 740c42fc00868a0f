/*
 * Dimension subtype that adds nothing to the core one; it lets pojo types require this subtype.
 */
package kd.scmc.ccm.business.pojo;

import java.util.List;

import kd.scmc.ccm.business.core.Role;

/**
 * 授信维度
 */
public class Dimension extends kd.scmc.ccm.business.core.Dimension {

	public Dimension(long id, List<Role> roles) {
		super(id, roles);
	}
}
