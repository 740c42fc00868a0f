/*
 * Drives ccm_balanceadjustment through save, submit, audit and unaudit in both credit-control
 * modes, and checks bills, archive figures and journals. row builds an entry row, bill wraps rows
 * into a scheme-1 bill, and op names the operation. scenario sets usenewcreditctl, which decides
 * whether journals go to ccm_journal or ccm_journaldetail. assertFigures and journals read back
 * what each run stored, so a test checks the archive totals and the journal rows behind them.
 */
package kd.scmc.ccm.opplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.Jobs;
import kd.scmc.ccm.common.util.Lock;

/** Jobs 19-22 (ccm_balanceadjustment save, submit, audit, unaudit) and the rules they rest on. */
class BalanceAdjustmentJobsTest {

    /**
     * The %s takes the archive type. Archive 1002 on customer 12 starts with quota and balance
     * both at 500.
     */
    static final String ARCHIVE_12 = """
        "ccm_archive": [{"id": 1002, "scheme": 1, "dimension": 1, "dimensionvalue": "12", "role0": 12, "roletype0": "bd_customer",
          "archivetype": "%s", "begindate": "2026-01-01", "enddate": "2099-12-31", "quota": 500, "balance": 500}]""";

    /** An entry row on customer 11 or 12 (dimension value = customer id), optionally naming its archive. */
    static String row(int customer, String direction, int amount, long archiveId) {
        // With 0 the row names no archive, and the audits on customer 11 show the archive, 1001,
        // still being found from the dimension value.
        return "{\"dimensionvalue\": \"%d\", \"role0\": %d, \"roletype0\": \"bd_customer\", \"direction\": \"%s\", \"amount\": %d, \"archiveid\": %d}"
                .formatted(customer, customer, direction, amount, archiveId);
    }

    static String bill(long id, String status, String... rows) {
        // The bill number repeats the id, so bill 50 is ADJ50.
        return "{\"id\": %d, \"billno\": \"ADJ%d\", \"billstatus\": \"%s\", \"scheme\": 1, \"entry\": [%s]}"
                .formatted(id, id, status, String.join(",", rows));
    }

    static String scenario(boolean newMode, String data, String operations) {
        return "{\"params\": {\"usenewcreditctl\": %s}, \"data\": {%s}, \"operations\": [%s]}".formatted(newMode, data, operations);
    }

    static String op(String operation, String ids) {
        return "{\"entity\": \"ccm_balanceadjustment\", \"operation\": \"%s\", \"ids\": [%s]}".formatted(operation, ids);
    }

    static void assertOk(OperationRunner.Result result) {
        assertTrue(result.ok, () -> String.valueOf(result.messages.stream().map(m -> m[2]).toList()));
    }

    /** Asserts an archive's balance, reducesum and increasesum. */
    static void assertFigures(long archiveId, int balance, int reduceSum, int increaseSum) {
        DynamicObject archive = Jobs.find("ccm_archive", archiveId);
        // intValueExact makes the check fail with an exception, instead of rounding, if a figure
        // carries a nonzero fraction.
        assertEquals(List.of(balance, reduceSum, increaseSum), Stream.of("balance", "reducesum", "increasesum")
                .map(archive::getBigDecimal).map(BigDecimal::intValueExact).toList(), "archive " + archiveId);
    }

    static List<DynamicObject> journals(boolean newMode) {
        // The two journal entities name the source entity in different fields, entityid in the new
        // one and entitykey in the old. The null filter reads every row.
        String entityKey = newMode ? "entityid" : "entitykey";
        return QueryServiceHelper.query(newMode ? "ccm_journaldetail" : "ccm_journal",
                "billid,archiveid,direction,amount,quotatype,operation," + entityKey, null)
                .stream().toList();
    }

    // Job 19: a new bill copies a lone old remark into the new field; a loaded bill lets the new field win, even blank.
    @Test
    void saveKeepsRemarksInStep() {
        // Bill 50 is new and passed as data; bill 60 comes from the store and is saved by id in a
        // second operation of the same run.
        OperationRunner.Result result = Jobs.run("""
            {"data": {"ccm_balanceadjustment": [{"id": 60, "billno": "ADJ60", "scheme": 1, "adjustreason": "old",
               "entry": [{"remark": "r-old"}]}]},
             "operations": [
               {"entity": "ccm_balanceadjustment", "operation": "save", "data": [{"id": 50, "billno": "ADJ50", "scheme": 1,
                 "adjustreason": "A", "entry": [{"remark": "r"}]}]},
               {"entity": "ccm_balanceadjustment", "operation": "save", "ids": [60]}]}
            """);
        assertOk(result);
        DynamicObject fresh = Jobs.find("ccm_balanceadjustment", 50L);
        DynamicObject fromStore = Jobs.find("ccm_balanceadjustment", 60L);
        DynamicObject freshRow = fresh.getDynamicObjectCollection("entry").get(0);
        assertEquals(List.of("A", "A", "r", "r"), List.of(fresh.getString("adjustreason"), fresh.getString("adjustreasonnew"),
                freshRow.getString("remark"), freshRow.getString("remarknew")));
        // Bill 60's stored old remarks come back blank because the new fields, absent from its
        // record, win.
        assertEquals(List.of("", ""), List.of(fromStore.getString("adjustreason"),
                fromStore.getDynamicObjectCollection("entry").get(0).getString("remark")));
    }

    // Job 20: a complete bill is submitted; the new remark always wins.
    @Test
    void submitPassesACompleteBillAndTakesTheNewRemarks() {
        OperationRunner.Result result = Jobs.run("""
            {"data": {"ccm_balanceadjustment": [{"id": 50, "billno": "ADJ50", "billstatus": "A", "scheme": 1,
               "adjustreason": "A", "adjustreasonnew": "B",
               "entry": [{"dimensionvalue": "11", "role0": 11, "roletype0": "bd_customer", "remark": "x"}]}]},
             "operations": [{"entity": "ccm_balanceadjustment", "operation": "submit", "ids": [50]}]}
            """);
        assertOk(result);
        DynamicObject bill = Jobs.find("ccm_balanceadjustment", 50L);
        // Bill 50 holds adjustreason A with adjustreasonnew B, and its row holds remark x with no
        // new remark. After submit both old fields therefore hold the new values, B and blank.
        assertEquals(List.of("B", "B", ""), List.of(bill.getString("billstatus"), bill.getString("adjustreason"),
                bill.getDynamicObjectCollection("entry").get(0).getString("remark")));
    }

    // Submit's refusals: no rows, a row without its member, no archive at all, one row without an archive,
    // an archive with no main (normal) record.
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "      | normal | 请先新增一行分录",
        "{\"dimensionvalue\": \"11\", \"role0\": 11, \"roletype0\": \"bd_customer\"}, {\"dimensionvalue\": \"11\"} | normal | 请填写第2行维度成员",
        "{\"dimensionvalue\": \"13\", \"role0\": 12, \"roletype0\": \"bd_customer\"} | normal | 请选择存在的信用档案",
        "{\"dimensionvalue\": \"11\", \"role0\": 11, \"roletype0\": \"bd_customer\"}, {\"dimensionvalue\": \"13\", \"role0\": 12, \"roletype0\": \"bd_customer\"} | normal | 请选择存在的信用档案",
        "{\"dimensionvalue\": \"12\", \"role0\": 12, \"roletype0\": \"bd_customer\"} | temp | 找不到主档案"})
    void submitRefuses(String rows, String archiveType, String error) {
        // An empty rows column arrives as null and becomes an empty entry, which gives the no-rows
        // refusal. Rows with value 13 find no archive even though role0 is 12, so the lookup goes
        // by dimension value. The temp case leaves customer 12 without a main archive.
        OperationRunner.Result result = Jobs.run(scenario(false,
                ARCHIVE_12.formatted(archiveType) + ", \"ccm_balanceadjustment\": ["
                        + bill(50, "A", rows == null ? "" : rows) + "]",
                op("submit", "50")));
        assertTrue(result.has("error", error), () -> String.valueOf(result.messages.stream().map(m -> m[2]).toList()));
        assertEquals("A", Jobs.find("ccm_balanceadjustment", 50L).getString("billstatus"));
    }

    // Job 21, per mode: a batch of two bills on one archive writes one journal per row and the
    // archive's figures take both bills' changes.
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void auditWritesJournalsAndUpdatesTheArchive(boolean newMode) {
        // Bill 50 reduces 300 and increases 50, and bill 51 reduces 20, all on customer 11's
        // archive 1001. The balance becomes 1000 - 300 + 50 - 20 = 730, reducesum 300 + 20 = 320
        // and increasesum 50.
        OperationRunner.Result result = Jobs.run(scenario(newMode, "\"ccm_balanceadjustment\": ["
                + bill(50, "B", row(11, "REDUCE", 300, 0), row(11, "INCREASE", 50, 0)) + ","
                + bill(51, "B", row(11, "REDUCE", 20, 0)) + "]", op("audit", "50,51")));
        assertOk(result);
        assertFigures(1001, 730, 320, 50);
        List<DynamicObject> journals = journals(newMode);
        // There are three journals, one per row, each keyed to its own bill; sorting makes the
        // check independent of the order they were written in.
        assertEquals(List.of(50L, 50L, 51L), journals.stream().map(j -> j.getLong("billid")).sorted().toList());
        for (DynamicObject journal : journals) {
            assertEquals(List.of(1001L, "audit", "amount", "ccm_balanceadjustment"), List.of(journal.getLong("archiveid"),
                    journal.getString("operation"), journal.getString("quotatype"),
                    journal.getString(newMode ? "entityid" : "entitykey")));
        }
    }

    // Job 22 and the reversal rule, per mode: unauditing one of two audited bills deletes only its
    // journals and gives the archive back the figures the other bill left.
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void unauditDeletesItsJournalsAndReversesTheArchive(boolean newMode) {
        // Unauditing bill 50 takes back its rows: balance 730 + 300 - 50 = 980, reducesum 320 -
        // 300 = 20 and increasesum 50 - 50 = 0. Only bill 51's figures and journal remain.
        OperationRunner.Result result = Jobs.run(scenario(newMode, "\"ccm_balanceadjustment\": ["
                + bill(50, "B", row(11, "REDUCE", 300, 0), row(11, "INCREASE", 50, 0)) + ","
                + bill(51, "B", row(11, "REDUCE", 20, 0)) + "]",
                op("audit", "50,51") + "," + op("unaudit", "50")));
        assertOk(result);
        assertFigures(1001, 980, 20, 0);
        assertEquals(List.of(51L), journals(newMode).stream().map(j -> j.getLong("billid")).toList());
        assertEquals("A", Jobs.find("ccm_balanceadjustment", 50L).getString("billstatus"));
    }

    // A journal lock held elsewhere refuses the whole batch with nothing written, and the keys the
    // audit took for the other bill are released.
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void heldLockRefusesTheWholeBatch(boolean newMode) {
        OperationRunner.Result result;
        // The held key is the one for customer 11's rows, which only bill 51 touches; bill 50, on
        // customer 12, would otherwise pass.
        try (Lock held = new Lock()) {
            assertTrue(held.tryLock("1:11"));
            result = Jobs.run(scenario(newMode, ARCHIVE_12.formatted("normal") + ", \"ccm_balanceadjustment\": ["
                    + bill(50, "B", row(12, "REDUCE", 10, 0)) + "," + bill(51, "B", row(11, "REDUCE", 20, 0)) + "]",
                    op("audit", "50,51")));
        }
        assertFalse(result.ok);
        assertTrue(result.has("error", "并发锁“1:11”"), () -> String.valueOf(result.messages.stream().map(m -> m[2]).toList()));
        // Neither archive moved and no journal was written, so bill 50 was not audited on its own
        // either.
        assertFigures(1001, 1000, 0, 0);
        assertFigures(1002, 500, 0, 0);
        assertTrue(journals(newMode).isEmpty());
        assertEquals("B", Jobs.find("ccm_balanceadjustment", 50L).getString("billstatus"));
        try (Lock probe = new Lock()) {
            // Taking 1:12 here succeeds only if the audit let go of it.
            assertTrue(probe.tryLock("1:12"));
        }
    }

    // A recalculation holding one bill's archive refuses the batch: by the rows' archive ids (both
    // modes), and in the new mode also inside the transaction when the rows name no archive.
    @ParameterizedTest
    @CsvSource({"false, 1001", "true, 1001", "true, 0"})
    void recalculationHoldRefusesAudit(boolean newMode, long rowArchiveId) {
        // The hold is on archive 1001, which only bill 51 touches. Bill 50 on archive 1002 is
        // refused along with it, so both archives keep their starting figures.
        OperationRunner.Result result = Jobs.run(scenario(newMode, ARCHIVE_12.formatted("normal")
                + ", \"ccm_recalmutex\": [{\"id\": 1, \"archiveid\": 1001}], \"ccm_balanceadjustment\": ["
                + bill(50, "B", row(12, "REDUCE", 10, 0)) + "," + bill(51, "B", row(11, "REDUCE", 20, rowArchiveId)) + "]",
                op("audit", "50,51")));
        assertTrue(result.has("error", "正在进行信用重算或初始化"), () -> String.valueOf(result.messages.stream().map(m -> m[2]).toList()));
        assertFigures(1001, 1000, 0, 0);
        assertFigures(1002, 500, 0, 0);
        assertTrue(journals(newMode).isEmpty());
    }
}
