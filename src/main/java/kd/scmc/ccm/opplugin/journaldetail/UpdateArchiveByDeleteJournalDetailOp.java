/*
 * Restores credit archive totals when journal detail rows are deleted. It adds the journal delete
 * validator and asks for the fields it reads. Inside the transaction hook it groups the deleted
 * rows by archive id and loads those archives. It then reverses each group's effect on the reduce
 * total, the increase total and the balance, and saves every adjusted archive at the end.
 */
package kd.scmc.ccm.opplugin.journaldetail;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.common.util.CommonUtils;
import kd.scmc.ccm.opplugin.journal.JournalDeleteValidator;

/**
 * 流水明细被删除时，还原对应信用档案的余额及增加、减少总金额
 *
 */
public class UpdateArchiveByDeleteJournalDetailOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new JournalDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // archiveid, amount and direction are read from the data entities in
        // beginOperationTransaction, so they must be requested here or the loaded rows would lack
        // them.
        fieldKeys.add("archiveid");
        fieldKeys.add("amount");
        fieldKeys.add("direction");
        fieldKeys.add("billid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] journalDetails = e.getDataEntities();
        // With no data entities there is nothing to reverse, so no archive query or save happens.
        if (CommonUtils.isNull(journalDetails)) {
            return;
        }
        // Grouping lets each archive be loaded once and adjusted by the sum of all its deleted
        // rows; for example, three rows on archive 10 form one group of three.
        Map<Long, List<DynamicObject>> journalDetailsGroupByArchive = Stream.of(journalDetails).collect(Collectors.groupingBy(detail -> detail.getLong("archiveid")));
        Set<Long> archiveIds = journalDetailsGroupByArchive.keySet();
        DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive",
                        "balance,reducesum,increasesum", new QFilter[]{new QFilter("id", "in", archiveIds)}, "id");
        // Only archives returned by the query are adjusted; a row whose archive id matches no
        // archive record is left out.
        for (DynamicObject archive : archives) {
            /** 减少总金额、增加总金额的临时变量 */
            BigDecimal reduceSum = BigDecimal.ZERO, increaseSum = BigDecimal.ZERO;

            List<DynamicObject> journalGroup = journalDetailsGroupByArchive.get(archive.getLong("id"));
            for (DynamicObject journal : journalGroup) {
                BigDecimal amount = journal.getBigDecimal("amount");
                // Any direction other than REDUCE, including a null direction, is summed as an
                // increase.
                if ("REDUCE".equals(journal.getString("direction"))) {
                    reduceSum = reduceSum.add(amount);
                } else {
                    increaseSum = increaseSum.add(amount);
                }
            }

            /** 获取档案原有的总增加、总减少、档案余额 */
            BigDecimal archiveReduceSum = archive.getBigDecimal("reducesum");
            BigDecimal archiveIncreaseSum = archive.getBigDecimal("increasesum");
            BigDecimal archiveBalance = archive.getBigDecimal("balance");

            /** 还原档案原 总增加、总减少总金额、档案余额 */
            archive.set("reducesum", archiveReduceSum.subtract(reduceSum));
            archive.set("increasesum", archiveIncreaseSum.subtract(increaseSum));
            // Deleting an increase lowers the balance and deleting a reduction raises it. For
            // example, balance 500 with deleted rows of increase 200 and reduce 50 becomes 500 -
            // 200 + 50 = 350.
            archive.set("balance", archiveBalance.subtract(increaseSum).add(reduceSum));
        }
        // One save call writes all adjusted archives together.
        SaveServiceHelper.save(archives);
    }
}
