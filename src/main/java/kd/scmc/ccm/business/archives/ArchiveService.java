/*
 * Applies journal amounts to credit archives in memory. For each journal, the matching archive's
 * running total and its main record's balance, reducesum and increasesum fields change together.
 * Nothing is saved here; the caller saves the main records.
 */
package kd.scmc.ccm.business.archives;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.Direction;
import kd.scmc.ccm.business.journal.AbstractJournalGroup;
import kd.scmc.ccm.business.journal.Journal;

/**
 * 信用档案服务：按流水更新档案余额。
 */
public class ArchiveService {

	/**
	 * Applies each journal of the group to its archive's main record: REDUCE moves balance down
	 * and reducesum up, any other direction moves balance and increasesum up; a reverse pass undoes
	 * the same change. Journals without a loaded archive are skipped; the others take the main
	 * archive's id. Serves both the old and the new journal groups and archive collections.
	 *
	 * @param journalGroup 流水分组
	 * @param archives     按维度值归集的信用档案
	 * @param isReverse    是否反向更新
	 */
	public void updateBalance(AbstractJournalGroup<?, ?> journalGroup, Map<?, ? extends CreditArchive> archives,
			boolean isReverse) {
		if (journalGroup == null || journalGroup.getJournals() == null) {
			return;
		}
		for (Journal journal : journalGroup.getJournals()) {
			if (journal == null) {
				continue;
			}
			// The lookup relies on DimensionValue equality, so a journal's value must have the
			// same dimension id and text as the key used when the archives were loaded.
			CreditArchive archive = archives.get(journal.getDimensionValue());
			// 如果档案不存在，则无需更新余额。
			if (archive == null) {
				continue;
			}
			DynamicObject mainArchive = archive.getMainArchive();
			// The archive id is stamped on the journal before any amount changes, so saved
			// journals point at the main record they touched.
			journal.setArchiveId(mainArchive.getLong("id"));

			// The fields are read once, before the branches. Example: with balance 1000 and
			// reducesum 200, a forward REDUCE of 300 gives balance 700 and reducesum 500, and the
			// reverse pass restores 1000 and 200.
			BigDecimal balance = mainArchive.getBigDecimal("balance");
			BigDecimal reduceSum = mainArchive.getBigDecimal("reducesum");
			BigDecimal increaseSum = mainArchive.getBigDecimal("increasesum");
			BigDecimal amount = journal.getAmount();

			// The constant's name is compared with the stored text, so a null or unknown direction
			// falls to the increase branch.
			if (Direction.REDUCE.name().equals(journal.getDirection())) {
				if (isReverse) {
					// The archive total (main plus temporary records) and the main record's
					// balance move by the same amount, so the gap between them stays fixed.
					archive.increaseBalance(amount);
					mainArchive.set("balance", balance.add(amount));
					mainArchive.set("reducesum", reduceSum.subtract(amount));
				} else {
					archive.reduceBalance(amount);
					mainArchive.set("balance", balance.subtract(amount));
					mainArchive.set("reducesum", reduceSum.add(amount));
				}
			} else {
				if (isReverse) {
					archive.reduceBalance(amount);
					mainArchive.set("balance", balance.subtract(amount));
					mainArchive.set("increasesum", increaseSum.subtract(amount));
				} else {
					archive.increaseBalance(amount);
					mainArchive.set("balance", balance.add(amount));
					mainArchive.set("increasesum", increaseSum.add(amount));
				}
			}
		}
	}
}
