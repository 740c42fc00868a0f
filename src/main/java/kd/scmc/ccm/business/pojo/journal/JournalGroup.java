/*
 * Group type for journal details, filled by JournalStore.JOURNAL_DETAIL and the adjustment builder
 * through the creator form of its constructor. Each journal gets its own pojo DimensionValue bound
 * to the scheme's dimension.
 */
package kd.scmc.ccm.business.pojo.journal;

import kd.scmc.ccm.business.journal.AbstractJournalGroup;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 流水明细分组（一张单据一组）
 */
public class JournalGroup extends AbstractJournalGroup<CreditScheme, JournalDetail> {

	public JournalGroup(CreditScheme scheme, long billId, String billNo) {
		super(scheme, billId, billNo);
	}

	@Override
	protected JournalDetail createJournal(String dimensionValueStr) {
		// Building pojo types here keeps the narrowing casts in JournalDetail valid.
		DimensionValue dimensionValue = new DimensionValue(getScheme().getDimension());
		dimensionValue.setValue(dimensionValueStr);
		return new JournalDetail(getScheme(), dimensionValue);
	}
}
