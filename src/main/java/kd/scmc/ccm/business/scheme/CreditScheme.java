/*
 * Reads a ccm_creditscheme record into an immutable scheme and builds its dimension from the entry
 * rows of the dimension reference, in row order.
 */
package kd.scmc.ccm.business.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Role;

/**
 * 信控方案
 */
public class CreditScheme {

	private final long id;
	private final String name;
	private final String quotaTypeKey;
	private final Dimension dimension;

	public CreditScheme(DynamicObject schemeRecord) {
		this.id = schemeRecord.getLong("id");
		this.name = schemeRecord.getString("name");
		// Read through the checktype reference's quotatype field.
		this.quotaTypeKey = schemeRecord.getString("checktype.quotatype");
		// 维度的角色按分录行顺序排列：角色 i 对应单据的 role<i>
		List<Role> roles = new ArrayList<>();
		DynamicObject dimensionRecord = schemeRecord.getDynamicObject("dimension");
		long dimensionId = 0L;
		// Without a dimension, the scheme gets dimension id 0 and no roles, so every role lookup
		// on its values yields null.
		if (dimensionRecord != null) {
			dimensionId = dimensionRecord.getLong("id");
			for (DynamicObject row : dimensionRecord.getDynamicObjectCollection("entry")) {
				roles.add(new Role(row.getDynamicObject("role")));
			}
		}
		// createDimension runs inside this constructor, so an override runs before subclass fields
		// are set and must not rely on them.
		this.dimension = createDimension(dimensionId, roles);
	}

	/**
	 * Subclasses override this to return their own Dimension subtype.
	 */
	protected Dimension createDimension(long id, List<Role> roles) {
		return new Dimension(id, roles);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * 信控形式的额度类型：amount、days、qty、overdueamt
	 */
	public String getQuotaTypeKey() {
		return quotaTypeKey;
	}

	public Dimension getDimension() {
		return dimension;
	}
}
