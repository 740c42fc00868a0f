/*
 * Scheme type for the pojo package. The base constructor calls the overridden createDimension, so
 * the cast in getDimension always holds.
 */
package kd.scmc.ccm.business.pojo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.Role;

/**
 * 信控方案
 */
public class CreditScheme extends kd.scmc.ccm.business.scheme.CreditScheme {

	public CreditScheme(DynamicObject schemeRecord) {
		super(schemeRecord);
	}

	@Override
	protected Dimension createDimension(long id, List<Role> roles) {
		return new Dimension(id, roles);
	}

	@Override
	public Dimension getDimension() {
		return (Dimension) super.getDimension();
	}

	public QuotaType getQuotaType() {
		// Each call wraps the quota type key in a new QuotaType.
		return new QuotaType(getQuotaTypeKey());
	}
}
