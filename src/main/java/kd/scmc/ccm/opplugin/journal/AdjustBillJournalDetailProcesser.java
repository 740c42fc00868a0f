/*
 * Applies credit-balance adjustments from balance adjustment bills to credit archives, and
 * reverses them. On audit, journal groups are built from the bills, a lock is taken for every
 * journal's scheme and dimension value, and archives are loaded per scheme. Each journal's amount
 * is then moved into the archive balance and into its reduce or increase total, the recalculation
 * mutex is checked, and everything is persisted with "save". On delete, the journals that the
 * "audit" operation wrote for those bill ids are reloaded per scheme, locked and applied in
 * reverse, then persisted with "delete". A shared StringBuilder gathers a per-archive trace that
 * is logged after persistence.
 */
package kd.scmc.ccm.opplugin.journal;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.CreditUpdateHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.CreditArchiveServiceImpl;
import kd.scmc.ccm.business.service.archive.loader.IArchiveLoader;
import kd.scmc.ccm.business.service.journal.builder.AdjustBillJournalBuilder;
import kd.scmc.ccm.business.service.journal.builder.JournalBuilder;
import kd.scmc.ccm.business.service.journal.reader.JournalReader;
import kd.scmc.ccm.business.service.recal.CreditReCalMutexManager;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.common.enums.Direction;
import kd.scmc.ccm.common.util.Lock;

public class AdjustBillJournalDetailProcesser {

	private static final Log logger = LogFactory.getLog(AdjustBillJournalDetailProcesser.class);

	/**
	 * Instance state that is never cleared, so a reused instance keeps appending earlier calls'
	 * text, and every earlier line is logged again at the end of each public call.
	 */
	private StringBuilder logStrBuilder = new StringBuilder();

	/**
	 * 调整单审核使用
	 *
	 * @param balanceAdjustments
	 */
	public void adjustBill2GenerateJournal(DynamicObject[] balanceAdjustments) {

		logger.info("额度调整单、批量审核的数量是：{}", balanceAdjustments.length);

		// 获取授信对象编码 + 隶属计划列表
		List<String> dimensionValueList = new LinkedList<>();
		// Dimension value strings from every entry row of every bill go into one list, duplicates
		// kept, so each scheme's archive lookup is queried with all of them.
		for (DynamicObject balanceAdjustment : balanceAdjustments) {
			DynamicObjectCollection entry = balanceAdjustment.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				String dimensionValueStr = row.getString("dimensionvalue");
				dimensionValueList.add(dimensionValueStr);
			}
		}

		// 1. 构建补偿流水
		JournalBuilder builder = new AdjustBillJournalBuilder();
		List<CreditArchive> toUpdateArchives = new LinkedList<>();

		// Locks acquired through tryLock are held until this try-with-resources block exits, so
		// they cover persistence and are released on exceptions too.
		try (Lock lock = new Lock()) {

			// Journals are built before locking because the lock keys come from each journal's
			// scheme id and dimension value.
			List<JournalGroup> journalGroups = builder.buildJournals(Arrays.asList(balanceAdjustments));

			// 分账大锁
			tryLock(journalGroups, lock);

			// Archives are keyed by archive id so that groups touching the same archive update one
			// shared object instead of each starting from a freshly loaded balance.
			Map<Long, CreditArchive> archivesById = new HashMap<>(16);

			// 2. 更新信用档案
			for (JournalGroup journalGroup : journalGroups) {

				CreditScheme scheme = journalGroup.getScheme();

				String quotaType = scheme.getQuotaType().getQuotaType();
				IArchiveLoader archiveLoader = CreditServiceFactory.doCreateArchiveLoader(quotaType);
				ArchiveCollection archives = getArchive(archiveLoader, dimensionValueList, scheme);

				// 内存档案
				addMemoryArchive(archivesById, archives);

				updateBalance(journalGroup, archives, false, archivesById);

			}

			toUpdateArchives.addAll(archivesById.values());

			// 校验重算互斥
			new CreditReCalMutexManager().checkMutex(toUpdateArchives);

			// 3. 持久化
			CreditUpdateHelper.exeCreditUpdate(journalGroups, toUpdateArchives, "save");
			logger.info(logStrBuilder.toString());

			logger.info("批量调整单审核成功，流水分组数：{}，档案更新数：{}", journalGroups.size(), toUpdateArchives.size());
		}
	}

	/**
	 * Each bill's scheme is resolved by id, and the map keeps one entry per scheme when several
	 * bills share it.
	 */
	public void adjustBill2DeleteJournal(DynamicObject[] balanceAdjustments) {

		List<String> dimensionValueList = new LinkedList<>();
		Map<Long, CreditScheme> schemesMap = new HashMap<>(16);
		for (DynamicObject balanceAdjustment : balanceAdjustments) {

			ICreditSchemeService schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(null);
			long schemeId = balanceAdjustment.getLong("scheme.id");
			CreditScheme scheme = schemeService.getCreditSchemeById(schemeId);
			schemesMap.put(schemeId, scheme);

			DynamicObjectCollection entry = balanceAdjustment.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				String dimensionValueStr = row.getString("dimensionvalue");
				dimensionValueList.add(dimensionValueStr);
			}
		}
		// Bill ids restrict the reloaded journals to those produced by these bills.
		Set<Long> billIds = Arrays.stream(balanceAdjustments).map(bill -> bill.getLong("id"))
				.collect(Collectors.toSet());
		List<JournalGroup> toDeleteJournalGroups = new LinkedList<>();
		List<CreditArchive> toUpdateArchives = new LinkedList<>();

		try (Lock lock = new Lock()) {
			for (Map.Entry<Long, CreditScheme> schemesEntry : schemesMap.entrySet()) {

				CreditScheme creditScheme = schemesEntry.getValue();

				// Only journals written by the "audit" operation of "ccm_balanceadjustment" are
				// reloaded for reversal.
				Set<String> strategyReverseOps = new HashSet<>();
				strategyReverseOps.add("audit");
				// 查询之前生成的流水
				List<JournalGroup> journalGroups = new JournalReader().loadAdjustJournals(creditScheme,
						"ccm_balanceadjustment", strategyReverseOps, billIds);
				toDeleteJournalGroups.addAll(journalGroups);

				// 分账大锁和分账小锁
				tryLock(journalGroups, lock);

				String quotaType = creditScheme.getQuotaType().getQuotaType();
				IArchiveLoader archiveLoader = CreditServiceFactory.doCreateArchiveLoader(quotaType);

				ArchiveCollection archives = getArchive(archiveLoader, dimensionValueList, creditScheme);

				// 反向更新档案额度
				CreditArchiveServiceImpl creditArchiveService = CreditArchiveServiceImpl.doCreate();
				for (JournalGroup journalGroup : journalGroups) {
					creditArchiveService.updateBalance(journalGroup, archives, true);
				}

				toUpdateArchives.addAll(archives.values());
			}

			// 2、删除流水和更新档案
			new CreditReCalMutexManager().checkMutex(toUpdateArchives);
			CreditUpdateHelper.exeCreditUpdate(toDeleteJournalGroups, toUpdateArchives, "delete");

			logger.info(logStrBuilder.toString());
			logger.info("批量调整单审核成功，流水分组数：{}，档案更新数：{}", toDeleteJournalGroups.size(), toUpdateArchives.size());
		}
	}

	/**
	 * Keeps the first instance seen for each archive id and ignores later loads, so changes
	 * already made to that instance by earlier groups are not lost.
	 */
	private void addMemoryArchive(Map<Long, CreditArchive> archivesById, ArchiveCollection archives) {

		for (Map.Entry<DimensionValue, CreditArchive> map : archives.entrySet()) {
			CreditArchive value = map.getValue();
			CreditArchive creditArchive = archivesById.get(value.getId());
			if (creditArchive != null) {
				continue;
			}
			archivesById.put(value.getId(), value);
		}
	}

	/**
	 * Appends one trace line holding the archive's balance and totals as they were before the
	 * change, together with the journal amount.
	 */
	private void collectUsefulMsg(String billNo, Long archiveId, boolean isReverse, String direction,
			BigDecimal balance, BigDecimal reduceSum, BigDecimal increaseSum, BigDecimal amount) {

		Map<String, Object> usefulMsg = new HashMap<>(16);

		usefulMsg.put("archiveid", archiveId);
		usefulMsg.put("isreverse", isReverse);
		usefulMsg.put("direction", direction);
		usefulMsg.put("balance", balance);
		usefulMsg.put("reducesum", reduceSum);
		usefulMsg.put("increasesum", increaseSum);
		usefulMsg.put("amount", amount);

		logStrBuilder.append("billno:").append(billNo).append(",updatearc:").append(usefulMsg)
				.append(System.lineSeparator());
	}

	/**
	 * For each journal, finds its archive by dimension value, swaps in the cached instance with
	 * the same id, stamps the archive id on the journal, then moves the amount. Example: with
	 * balance 100 and reducesum 20, a forward REDUCE of 30 gives 70 and 50, and reversing it
	 * restores 100 and 20. Any direction other than REDUCE, null included, is treated as an
	 * increase.
	 */
	public void updateBalance(JournalGroup journalGroup, ArchiveCollection archives, boolean isReverse,
			Map<Long, CreditArchive> archivesById) {

		// A null group or journal list is skipped without any trace line.
		if (journalGroup == null || journalGroup.getJournals() == null) {
			return;
		}

		List<JournalDetail> journals = journalGroup.getJournals();
		String billNo = journalGroup.getBillNo();

		logStrBuilder.append("billno:").append(billNo).append(",journals.size:").append(journals.size())
				.append(System.lineSeparator());

		for (JournalDetail journal : journals) {

			if (journal == null) {
				continue;
			}

			// A journal whose dimension value has no loaded archive is skipped, so it gets no
			// archive id and no balance change.
			CreditArchive archive = archives.get(journal.getDimensionValue());
			if (archive == null) {
				continue;
			}

			CreditArchive creditArchive = archivesById.get(archive.getId());

			if (creditArchive != null) {
				// 缓存存在档案,则取缓存
				archive = creditArchive;
			}

			DynamicObject mainArchive = archive.getMainArchive();
			long archiveId = mainArchive.getLong("id");
			// The id comes from the main archive record, which links the persisted journal to the
			// archive row being updated.
			journal.setArchiveId(archiveId);

			BigDecimal balance = mainArchive.getBigDecimal("balance");
			BigDecimal reduceSum = mainArchive.getBigDecimal("reducesum");
			BigDecimal increaseSum = mainArchive.getBigDecimal("increasesum");

			String direction = journal.getDirection();
			BigDecimal amount = journal.getAmount();

			// Logged before the update, so the trace shows the values before the change.
			collectUsefulMsg(billNo, archiveId, isReverse, direction, balance, reduceSum, increaseSum, amount);

			// Both the archive object and the main archive fields are updated, and the fields are
			// set from values read before that call, so they do not depend on what the archive
			// object does internally.
			if (Direction.REDUCE.name().equals(direction)) {

				if (isReverse) {
					// 反向
					archive.increaseBalance(amount);
					mainArchive.set("balance", balance.add(amount));
					mainArchive.set("reducesum", reduceSum.subtract(amount));
				} else {
					// 正向
					archive.reduceBalance(journal.getAmount());
					mainArchive.set("balance", balance.subtract(amount));
					mainArchive.set("reducesum", reduceSum.add(amount));
				}
			} else {

				if (isReverse) {
					// 反向
					archive.reduceBalance(amount);
					mainArchive.set("balance", balance.subtract(amount));
					mainArchive.set("increasesum", increaseSum.subtract(amount));
				} else {
					// 正向
					archive.increaseBalance(amount);
					mainArchive.set("balance", balance.add(amount));
					mainArchive.set("increasesum", increaseSum.add(amount));
				}
			}
		}

		logStrBuilder.append("billno:").append(billNo).append("updateArc end!").append(System.lineSeparator());
	}

	/**
	 * Each journal yields the key scheme id plus ":" plus dimension value, for example
	 * "1001:C-01". The first key that cannot be locked throws KDBizException naming that key, and
	 * locks already taken stay with the Lock until it closes.
	 */
	private void tryLock(List<JournalGroup> journalGroups, Lock lock) {
		Iterator<JournalGroup> journalGroupIterator = journalGroups.iterator();
		while (journalGroupIterator.hasNext()) {
			JournalGroup journalGroup = journalGroupIterator.next();
			for (JournalDetail journal : journalGroup.getJournals()) {
				String lockKey = journal.getScheme().getId() + ":" + journal.getDimensionValue().getValue();
				// 获取全局锁
				if (!lock.tryLock(lockKey)) {
					// 存在并发锁则给提醒
					String messageTemplate = ResManager.loadKDString("单据对应的信用档案存在并发锁“%s”，请稍后再试。",
							"BalanceAdjustmentAuditOp_0", "scmc-ccm-opplugin");
					throw new KDBizException(String.format(messageTemplate, lockKey));
				}
			}
		}
	}

	/**
	 * Wraps each string in a DimensionValue of the scheme's dimension, one per string with
	 * duplicates included, and loads the archives for all of them.
	 */
	private ArchiveCollection getArchive(IArchiveLoader archiveLoader, List<String> dimensionValueList,
			CreditScheme scheme) {
		List<DimensionValue> dimensionValues = new LinkedList<>();
		Dimension dimension = scheme.getDimension();
		for (String dimensionValueStr : dimensionValueList) {
			DimensionValue dimensionValue = new DimensionValue(dimension);
			dimensionValue.setValue(dimensionValueStr);
			dimensionValues.add(dimensionValue);
		}

		return archiveLoader.loadArchives(scheme, dimensionValues);
	}
}
