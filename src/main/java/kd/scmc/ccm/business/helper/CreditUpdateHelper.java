/*
 * Persists one credit update. Journal details are saved or deleted according to the action string,
 * then the given archives' main records are saved.
 */
package kd.scmc.ccm.business.helper;

import java.util.List;

import kd.scmc.ccm.business.journal.JournalStore;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.service.archive.CreditArchive;

/**
 * 信用更新持久化：流水明细与信用档案
 */
public class CreditUpdateHelper {

	private CreditUpdateHelper() {
	}

	/**
	 * @param journalGroups 流水明细分组
	 * @param archives      已更新的信用档案，保存其主档案
	 * @param action        save：保存流水明细；delete：删除流水明细
	 */
	public static void exeCreditUpdate(List<JournalGroup> journalGroups, List<CreditArchive> archives, String action) {
		// An unknown action throws before anything is written, so nothing is persisted for it.
		if ("save".equals(action)) {
			JournalStore.JOURNAL_DETAIL.save(journalGroups);
		} else if ("delete".equals(action)) {
			JournalStore.JOURNAL_DETAIL.delete(journalGroups);
		} else {
			throw new IllegalArgumentException("Unknown credit update action: " + action);
		}
		// Archives are saved after the journal step for both actions.
		new CreditServiceFacade().saveArchives(archives);
	}
}
