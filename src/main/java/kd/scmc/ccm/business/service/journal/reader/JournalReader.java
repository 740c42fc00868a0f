/*
 * Reads stored journal details for some bills of one entity, scheme and operation set by
 * delegating to JournalStore.JOURNAL_DETAIL, which is given JournalGroup::new to build each group.
 */
package kd.scmc.ccm.business.service.journal.reader;

import java.util.List;
import java.util.Set;

import kd.scmc.ccm.business.journal.JournalStore;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

/**
 * 流水明细读取
 */
public class JournalReader {

	/**
	 * 读取单据在方案下由这些操作生成的流水明细，每张单据一组
	 */
	public List<JournalGroup> loadAdjustJournals(CreditScheme scheme, String entityKey, Set<String> operations,
			Set<Long> billIds) {
		return JournalStore.JOURNAL_DETAIL.load(scheme, entityKey, operations, billIds, JournalGroup::new);
	}
}
