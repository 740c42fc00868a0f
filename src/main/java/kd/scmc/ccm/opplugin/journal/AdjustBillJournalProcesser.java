/*
 * Turns credit-limit adjustment bills into credit journals and applies their amounts to credit
 * archive balances. For reversal, it loads the journals written for those bills, backs their
 * amounts out of the archives and deletes the journals. Both paths first gather the dimension
 * value strings from every entry row, then lock each journal's scheme-and-dimension key under one
 * Lock for the whole batch, then load archives per scheme for those values. Journals and archives
 * are written only after every group has been locked and applied, so a lock failure throws before
 * anything is persisted. A per-instance text buffer records each balance change and is logged once
 * at the end of generation.
 */
package kd.scmc.ccm.opplugin.journal;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.ArchiveService;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Direction;
import kd.scmc.ccm.business.journal.AdjustJournalBuilder;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalBuilder;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.common.util.Lock;

/**
 * 调整单统一流水处理类
 *
 */
public class AdjustBillJournalProcesser {

  private static final Log logger = LogFactory.getLog(AdjustBillJournalProcesser.class);

  /**
   * Collects trace lines from updateBalance and collectUsefulMsg. Nothing in this class clears it,
   * so reusing one instance for several calls would carry earlier text into later logs.
   */
  private StringBuilder logStrBuilder = new StringBuilder();

  /**
   * 调整单生成流水
   *
   * @param balanceAdjustments 业务单据集合
   */
  public void adjustBill2GenerateJournal(DynamicObject[] balanceAdjustments) {
    logger.info("额度调整单、批量审核的数量是：{}", balanceAdjustments.length);

    // Rows from every bill go into one list and duplicates are kept, so each scheme's archive
    // lookup below asks for the values of all bills, not only those of its own group.
    List<String> dimensionValueList = new LinkedList<>();
    for (DynamicObject balanceAdjustment : balanceAdjustments) {
      // 单据体
      DynamicObjectCollection entry = balanceAdjustment.getDynamicObjectCollection("entry");
      for (DynamicObject row : entry) {
        // 体字段授信对象
        String dimensionValueStr = row.getString("dimensionvalue");
        dimensionValueList.add(dimensionValueStr);

      }
    }

    CreditServiceFacade facade = new CreditServiceFacade();
    JournalBuilder builder = new AdjustJournalBuilder();
    List<CreditArchive> toUpdateArchives = new LinkedList<>();

    // The lock lives for the whole try block, so keys taken by tryLock are held until journals and
    // archives are saved. The Lock is closed on leaving the block, including when tryLock throws.
    try (Lock lock = new Lock()) {
      List<JournalGroup> journalGroups = builder.buildJournals(Arrays.asList(balanceAdjustments));

      // 流水上锁
      tryLock(journalGroups, lock);
      // Keeps the first archive object seen for each archive ID across all groups. Later groups
      // that reload the same archive then update that one object, so their changes add up instead
      // of each starting again from the loaded balance.
      Map<Long, CreditArchive> archivesById = new HashMap<>(16);

      for (JournalGroup journalGroup : journalGroups) {
        // 方案
        CreditScheme scheme = journalGroup.getScheme();
        //查询档案
        ArchiveCollection archives = getArchive(facade, dimensionValueList, scheme);

        addMemoryArchive(archivesById, archives);

        // false applies each journal in its forward sense; updateBalance holds the arithmetic.
        updateBalance(journalGroup, archives, false, archivesById);
      }
      // Only the cached instances are saved, one per archive ID, each holding the combined effect
      // of every group that touched it.
      toUpdateArchives.addAll(archivesById.values());
      // Saving comes after the loop, so nothing is written unless every group locked and applied
      // without throwing.
      facade.saveJournals(journalGroups);
      facade.saveArchives(toUpdateArchives);
      logger.info(logStrBuilder.toString());
      logger.info("批量调整单审核成功，流水分组数：{}，档案更新数：{}", journalGroups.size(), toUpdateArchives.size());
    }
  }

  /**
   * 调整单删除流水
   *
   * @param balanceAdjustments 业务单据集合
   */
  public void adjustBill2DeleteJournal(DynamicObject[] balanceAdjustments) {
    List<String> dimensionValueList = new LinkedList<>();
    for (DynamicObject balanceAdjustment : balanceAdjustments) {
      // 单据体
      DynamicObjectCollection entry = balanceAdjustment.getDynamicObjectCollection("entry");
      for (DynamicObject row : entry) {
        // 体字段授信对象
        String dimensionValueStr = row.getString("dimensionvalue");
        dimensionValueList.add(dimensionValueStr);

      }
    }

    // Bill IDs select the journals written when these bills were audited. Scheme IDs are
    // deduplicated, so each scheme is loaded and processed once.
    Set<Long> billIds =
        Arrays.stream(balanceAdjustments).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
    Set<Long> schemeIds =
        Arrays.stream(balanceAdjustments).map(bill -> bill.getLong("scheme.id")).collect(Collectors.toSet());

    List<JournalGroup> toDeleteJournalGroups = new LinkedList<>();
    List<CreditArchive> toUpdateArchives = new LinkedList<>();
    ArchiveService service = new ArchiveService();
    CreditServiceFacade facade = new CreditServiceFacade();
    List<CreditScheme> schemes = facade.getSchemes(schemeIds);

    try (Lock lock = new Lock()) {
      for (CreditScheme creditScheme : schemes) {
        // Loads, for this scheme, the journals recorded under the adjustment bill entity and the
        // audit operation for these bill IDs.
        List<JournalGroup> journalGroups =
            facade.loadJournals(creditScheme, "ccm_balanceadjustment",
                "audit", billIds);
        toDeleteJournalGroups.addAll(journalGroups);

        tryLock(journalGroups, lock);

        // Archives are loaded once per scheme, and every group of that scheme is reversed against
        // the same collection, so changes from several groups accumulate on it.
        ArchiveCollection archives = getArchive(facade, dimensionValueList, creditScheme);
        for (JournalGroup journalGroup : journalGroups) {
          // true reverses each journal, undoing the increase or reduction made at audit.
          service.updateBalance(journalGroup, archives, true);
        }

        // Every archive in this scheme's collection is queued for saving, whether or not a journal
        // touched it.
        toUpdateArchives.addAll(archives.values());
      }
      // Deletion and archive saves happen only after all schemes are processed, so a lock failure
      // on any scheme leaves both untouched.
      facade.deleteJournals(toDeleteJournalGroups);
      facade.saveArchives(toUpdateArchives);
    }
  }

  /**
   * Adds each archive under its ID unless that ID is already cached, so the first loaded instance
   * wins and later copies are ignored.
   */
  private void addMemoryArchive(Map<Long, CreditArchive> archivesById,
      ArchiveCollection archives) {
    for (Map.Entry<DimensionValue, CreditArchive> entry : archives.entrySet()) {
      CreditArchive value = entry.getValue();
      CreditArchive creditArchive = archivesById.get(value.getId());
      if (creditArchive != null) {
        continue;
      }
      archivesById.put(value.getId(), value);
    }
  }

  /**
   * 调整单更新档案余额
   *
   * @param journalGroup           流水分组
   * @param archives               信用档案
   * @param isReverse              是否反向更新余额
   * @param archivesById   按档案ID缓存的信用档案
   */
  public void updateBalance(JournalGroup journalGroup, ArchiveCollection archives,
      boolean isReverse, Map<Long, CreditArchive> archivesById) {
    // A missing group or journal list is a no-op, and nothing is logged for it.
    if (journalGroup == null || journalGroup.getJournals() == null) {
      return;
    }

    List<Journal> journals = journalGroup.getJournals();
    String billNo = journalGroup.getBillNo();
    logStrBuilder.append("billno:").append(billNo).append(",journals.size:").append(journals.size())
        .append(System.lineSeparator());

    for (Journal journal : journals) {
      if (journal == null) {
        continue;
      }

      // Archives are matched by the journal's dimension value. A journal with no matching archive
      // is not given an archive ID and changes no balance.
      CreditArchive archive = archives.get(journal.getDimensionValue());
      // 如果档案不存在，则无需更新余额。
      if (archive == null) {
        continue;
      }

      // Swaps in the cached instance for this ID, so changes from earlier groups are built on
      // rather than lost.
      CreditArchive creditArchive = archivesById.get(archive.getId());
      if (creditArchive != null) {
        archive = creditArchive;
      }

      DynamicObject mainArchive = archive.getMainArchive();
      long archiveId = mainArchive.getLong("id");
      // Records on the journal which archive it affected, taken from the main archive's id.
      journal.setArchiveId(archiveId);

      // 余额
      BigDecimal balance =
          mainArchive.getBigDecimal("balance");
      // 减少
      BigDecimal reduceSum = mainArchive.getBigDecimal(
          "reducesum");
      // 增加
      BigDecimal increaseSum = mainArchive.getBigDecimal(
          "increasesum");

      // REDUCE lowers the balance and raises reducesum; any other direction, including null,
      // counts as an increase and touches increasesum. Reversal applies the opposite. Example:
      // with balance 1000 and reducesum 200, REDUCE 50 gives 950 and 250 forward, or 1050 and 150
      // reversed.
      String direction = journal.getDirection();
      BigDecimal amount = journal.getAmount();
      // The values are captured before the change, so the log shows the figures the amount was
      // applied to.
      collectUsefulMsg(billNo, archiveId, isReverse, direction, balance, reduceSum, increaseSum,
          amount);
      if (Direction.REDUCE.name().equals(direction)) {
        if (isReverse) {
          // 余额
          archive.increaseBalance(amount);
          mainArchive.set("balance",
              balance.add(amount));
          // 减少
          mainArchive.set("reducesum",
              reduceSum.subtract(amount));
        } else {
          // 余额
          archive.reduceBalance(journal.getAmount());
          mainArchive.set("balance",
              balance.subtract(amount));
          // 减少
          mainArchive.set("reducesum",
              reduceSum.add(amount));
        }
      } else {
        if (isReverse) {
          // 余额
          archive.reduceBalance(amount);
          mainArchive.set("balance",
              balance.subtract(amount));
          // 增加
          mainArchive.set("increasesum",
              increaseSum.subtract(amount));
        } else {
          archive.increaseBalance(amount);
          // 余额
          mainArchive.set("balance",
              balance.add(amount));
          // 增加
          mainArchive.set("increasesum",
              increaseSum.add(amount));
        }
      }
    }
    // Marks the end of this group's updates in the trace buffer.
    logStrBuilder.append("billno:").append(billNo).append("updateArc end!")
        .append(System.lineSeparator());
  }


  private void collectUsefulMsg(String billNo, Long archiveId, boolean isReverse, String direction,
      BigDecimal balance, BigDecimal reduceSum, BigDecimal increaseSum, BigDecimal amount) {
    // Each call adds one line holding the pre-change values. As a HashMap is used, the key order
    // within the line is not fixed.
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
   * 上锁
   *
   * @param journalGroups 流水分组列表
   * @param lock          全局锁
   */
  private void tryLock(List<JournalGroup> journalGroups, Lock lock) {
    // Any key that cannot be taken stops the whole batch with a business error naming that key.
    // Keys taken before the failure are not released here; that is left to closing the Lock.
    Iterator<JournalGroup> journalGroupIterator = journalGroups.iterator();
    while (journalGroupIterator.hasNext()) {
      JournalGroup journalGroup = journalGroupIterator.next();
      for (Journal journal : journalGroup.getJournals()) {
        // The key is the scheme ID, a colon and the dimension value string; scheme 100 with value
        // C001 gives 100:C001.
        String lockKey = journal.getScheme().getId() + ":" + journal.getDimensionValue().getValue();
        if (!lock.tryLock(lockKey)) {
          String messageTemplate = ResManager
              .loadKDString("单据对应的信用档案存在并发锁“%s”，请稍后再试。",
                  "BalanceAdjustmentAuditOp_0", "scmc-ccm-opplugin");
          throw new KDBizException(String.format(messageTemplate, lockKey));
        }
      }
    }
  }

  private ArchiveCollection getArchive(CreditServiceFacade facade, List<String> dimensionValueList,
      CreditScheme scheme) {
    // 授信维度
    List<DimensionValue> dimensionValues = new LinkedList<>();
    // Each string becomes a value of this scheme's own dimension before the lookup, so the same
    // strings are reused for every scheme.
    Dimension dimension = scheme.getDimension();
    for (String dimensionValueStr : dimensionValueList) {
      DimensionValue dimensionValue = new DimensionValue(dimension);
      dimensionValue.setValue(dimensionValueStr);
      dimensionValues.add(dimensionValue);
    }
    // 获取信用档案
    return facade.loadArchives(scheme, dimensionValues);
  }
}
