/*
 * Group type for ccm_journal; each journal gets a new core DimensionValue bound to the scheme's
 * dimension and holding the given text.
 */
package kd.scmc.ccm.business.journal;

import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 流水分组（一张单据一组）
 */
public class JournalGroup extends AbstractJournalGroup<CreditScheme, Journal> {

	public JournalGroup(CreditScheme scheme, long billId, String billNo) {
		super(scheme, billId, billNo);
	}

	@Override
	protected Journal createJournal(String dimensionValueStr) {
		// A new value object for each journal, so journals never share one.
		DimensionValue dimensionValue = new DimensionValue(getScheme().getDimension());
		dimensionValue.setValue(dimensionValueStr);
		return new Journal(getScheme(), dimensionValue);
	}
}
