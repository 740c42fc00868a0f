/*
 * Turns balance adjustment bills into journal groups. Schemes come from a caller-supplied reader
 * and groups from a caller-supplied creator, so the same loop serves both group families.
 */
package kd.scmc.ccm.business.journal;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.LongFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;

/**
 * 额度调整单流水构建器：每张单据一组，每行分录一条流水。
 */
public class AdjustJournalBuilder implements JournalBuilder {

	public static final String ENTITY_KEY = "ccm_balanceadjustment";

	public static final String OPERATION = "audit";

	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		// The instance method binds the facade's scheme reader and the JournalGroup constructor
		// from this package.
		return buildJournals(bills, new CreditServiceFacade()::getScheme, JournalGroup::new);
	}

	/**
	 * Builds the journals of balance adjustment bills into groups of the caller's type; shared
	 * with the new family's builder. Each scheme is read once per call.
	 *
	 * @param bills        额度调整单（表头 scheme、billno，分录 dimensionvalue、direction、amount）
	 * @param schemeReader 按id读取信控方案
	 * @param groupCreator 流水分组构造
	 */
	public static <S extends CreditScheme, G extends AbstractJournalGroup<S, ?>> List<G> buildJournals(
			List<DynamicObject> bills, LongFunction<S> schemeReader, AbstractJournalGroup.Creator<S, G> groupCreator) {
		List<G> journalGroups = new LinkedList<>();
		// The cache lives only for this call, so two bills with the same scheme cause one read.
		Map<Long, S> schemes = new HashMap<>(16);
		for (DynamicObject bill : bills) {
			long schemeId = bill.getLong("scheme.id");
			// If the reader returns null, computeIfAbsent stores no mapping, and every bill with
			// that scheme reads it again.
			S scheme = schemes.computeIfAbsent(schemeId, schemeReader::apply);
			G journalGroup = groupCreator.create(scheme, bill.getLong("id"), bill.getString("billno"));
			// Each entry row yields one journal, with direction and amount taken straight from the
			// row; the quota type comes from the scheme, not from the bill.
			for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
				Journal journal = journalGroup.addJournal(row.getString("dimensionvalue"));
				journal.setDirection(row.getString("direction"));
				journal.setAmount(row.getBigDecimal("amount"));
				// Entity key and operation are fixed constants, so every journal this builder
				// makes is tagged ccm_balanceadjustment and audit.
				journal.setEntityKey(ENTITY_KEY);
				journal.setOperation(OPERATION);
				journal.setQuotaType(scheme.getQuotaTypeKey());
			}
			journalGroups.add(journalGroup);
		}
		return journalGroups;
	}
}
