/*
 * Turns adjustment bills into journal groups by delegating to AdjustJournalBuilder, which is given
 * the scheme lookup by id and the JournalGroup constructor as functions; it also lists the six
 * bill fields the build needs.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.journal.AdjustJournalBuilder;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;

/**
 * 额度调整单流水明细构建器
 */
public class AdjustBillJournalBuilder implements JournalBuilder {

	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		// A scheme service is obtained on each call with a null argument; its lookup gives null
		// for an unknown scheme id, and AdjustJournalBuilder receives that null as is.
		ICreditSchemeService schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(null);
		return AdjustJournalBuilder.buildJournals(bills, schemeService::getCreditSchemeById, JournalGroup::new);
	}

	/**
	 * 构建流水读取的调整单字段
	 */
	public Set<String> getAdjustBillSelectors() {
		// A new mutable set is built on each call, so a caller may add fields without affecting
		// other callers.
		return new HashSet<>(Arrays.asList("id", "billno", "scheme", "dimensionvalue", "direction", "amount"));
	}
}
