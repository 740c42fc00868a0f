/*
 * Journal whose getters narrow the scheme and dimension value to pojo types; the casts hold
 * because the constructor accepts only those types.
 */
package kd.scmc.ccm.business.pojo.journal;

import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 流水明细
 */
public class JournalDetail extends Journal {

	public JournalDetail(CreditScheme scheme, DimensionValue dimensionValue) {
		super(scheme, dimensionValue);
	}

	@Override
	public CreditScheme getScheme() {
		return (CreditScheme) super.getScheme();
	}

	@Override
	public DimensionValue getDimensionValue() {
		return (DimensionValue) super.getDimensionValue();
	}
}
