/*
 * Runs change bills and temporary archive bills through save, submit and audit with Jobs, and
 * checks their range, overlap and hold rules. run wraps a data fragment and a single operation,
 * and op builds that operation from either an ids fragment or a data fragment. change and
 * changedArchive build stored change bill 151 and the archives it touches. Each refusal is
 * confirmed by the error text and also by a stored field staying unchanged.
 */
package kd.scmc.ccm.opplugin.archive;

import static kd.scmc.ccm.opplugin.archive.ArchiveApplyJobsTest.assertOk;
import static kd.scmc.ccm.opplugin.archive.ArchiveApplyJobsTest.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationRunner.Result;
import kd.scmc.ccm.Jobs;

/** Jobs 14 to 18 (ccm_archive_change, ccm_temp_archive) and their range and hold rules. */
class ArchiveChangeAndTempJobsTest {

    private static Result run(String data, String operation) {
        return Jobs.run("{\"data\": {" + data + "}, \"operations\": [" + operation + "]}");
    }

    private static String op(String entity, String op, String bills) {
        return "{\"entity\": \"" + entity + "\", \"operation\": \"" + op + "\", " + bills + "}";
    }

    /** Stored change bill 151 of scheme 1 with the given status and rows, then any other bills. */
    private static String change(String status, String rows) {
        return change(status, rows, null);
    }

    /**
     * A null other adds nothing; otherwise the extra bill joins the same ccm_archive_change list
     * after bill 151. Bill 151 starts with remark old and remarknew new, so a test can tell
     * whether an operation moved the new remark into remark.
     */
    private static String change(String status, String rows, String other) {
        return """
            "ccm_archive_change": [{"id": 151, "billno": "C1", "billstatus": "%s", "scheme": 1, "remark": "old", "remarknew": "new",
              "schemeentry": [%s]}%s]""".formatted(status, rows, other == null ? "" : ", " + other);
    }

    private static void assertRefused(Result r, String message) {
        assertTrue(r.has("error", message));
    }

    @Test
    void changeSaveSeedsRemarksOfANewBill() {
        // Bill 141 is passed as data, so it is new: remark seeds remarknew, and e_remark seeds
        // e_remarknew.
        assertOk(run("", op("ccm_archive_change", "save", """
            "data": [{"id": 141, "billno": "C1", "scheme": 1, "remark": "r", "schemeentry": [{"archiveid": 1001,
              "dimensionvalue": "11", "begindate": "2026-01-01", "enddate": "2099-12-31", "quota_amount": 1200, "e_remark": "er"}]}]""")));
        DynamicObject bill = Jobs.find("ccm_archive_change", 141L);
        assertEquals("r", bill.getString("remarknew"));
        assertEquals("r", bill.getString("remark"));
        assertEquals("er", bill.getDynamicObjectCollection("schemeentry").get(0).getString("e_remarknew"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "{\"dimensionvalue\": \"11\"} | 第1行请选择信用档案",
        "{\"archiveid\": 1001, \"begindate\": \"2030-01-01\", \"enddate\": \"2029-12-31\"} | 第1行的生效日期范围的结束日期必须大于等于开始日期",
        // inclusive ends: a range beginning on the day another ends overlaps it
        "{\"archiveid\": 1001, \"dimensionvalue\": \"11\", \"begindate\": \"2027-01-01\", \"enddate\": \"2027-12-31\"}, {\"archiveid\": 1001, \"dimensionvalue\": \"11\", \"begindate\": \"2027-12-31\", \"enddate\": \"2028-12-31\"} | 第1行与“C1”分录第2行变更相同的维度成员"})
    void changeSaveRefusesBadRows(String rows, String message) {
        // In the third case both rows are in C1 itself, so the message names C1's own row 2.
        Result r = run(change("A", rows), op("ccm_archive_change", "save", "\"ids\": [151]"));
        assertRefused(r, message);
        // The remark still reading old shows that the refused save wrote nothing.
        assertEquals("old", Jobs.find("ccm_archive_change", 151L).getString("remark"));
    }

    @Test
    void changeBillsSavedTogetherMayNotChangeOneValueOverOverlappingRanges() {
        // C1 and C2 change value 11 over ranges that share 2027-06-01 to 2027-12-31, so each is
        // refused with a message naming the other. C3 changes value 12 and draws nothing.
        Result r = run("", op("ccm_archive_change", "save", """
            "data": [
              {"id": 141, "billno": "C1", "scheme": 1, "schemeentry": [{"archiveid": 1001, "dimensionvalue": "11", "begindate": "2027-01-01", "enddate": "2027-12-31"}]},
              {"id": 142, "billno": "C2", "scheme": 1, "schemeentry": [{"archiveid": 1001, "dimensionvalue": "11", "begindate": "2027-06-01", "enddate": "2028-12-31"}]},
              {"id": 143, "billno": "C3", "scheme": 1, "schemeentry": [{"archiveid": 1001, "dimensionvalue": "12", "begindate": "2027-06-01", "enddate": "2028-12-31"}]}]"""));
        assertRefused(r, "第1行与“C2”分录第1行");
        assertRefused(r, "第1行与“C1”分录第1行");
        assertFalse(r.messages.stream().anyMatch(m -> m[1].equals("C3")));
    }

    @Test
    void changeSubmitMayWidenTheArchiveItChangesAndTakesTheNewRemark() {
        // The row moves archive 1001 to 2025-01-01 through 2100-12-31, wider than its stored
        // range. The archive being changed is not counted as overlapping itself.
        assertOk(run(change("A", """
            {"archiveid": 1001, "dimensionvalue": "11", "begindate": "2025-01-01", "enddate": "2100-12-31"}"""),
            op("ccm_archive_change", "submit", "\"ids\": [151]")));
        DynamicObject bill = Jobs.find("ccm_archive_change", 151L);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("new", bill.getString("remark"));
    }

    @ParameterizedTest
    @CsvSource({"normal, false", "temp, true"})
    void changeSubmitRefusesOverlapWithAnotherNormalArchive(String archiveType, boolean ok) {
        // The changed range ends on 2100-01-01, the first day of archive 1002's range on the same
        // value 11. If 1002 is normal, that shared day is a refusal; if it is temp, it is ignored.
        Result r = run("""
            "ccm_archive": [{"id": 1002, "scheme": 1, "dimension": 1, "dimensionvalue": "11", "archivetype": "%s",
              "begindate": "2100-01-01", "enddate": "2100-12-31", "quota": 1, "balance": 1}],
            %s""".formatted(archiveType, change("A", """
            {"archiveid": 1001, "dimensionvalue": "11", "begindate": "2026-01-01", "enddate": "2100-01-01"}""")),
            op("ccm_archive_change", "submit", "\"ids\": [151]"));
        assertEquals(ok, r.ok);
        assertEquals(!ok, r.has("error", "第1行的维度成员已存在生效日期范围是“2100-01-01 - 2100-12-31”的信用档案"));
    }

    private static String changedArchive(String other) {
        // Archive 1002 covers 2026 with quota 1000 and balance 400, and 1003 covers 2100 on the
        // same value. Already submitted bill 151 moves 1002 to 2027-01-01 through 2098-12-31 with
        // quota 1500, which stays clear of 1003.
        return """
        "ccm_archive": [{"id": 1002, "scheme": 1, "dimension": 1, "dimensionvalue": "12", "archivetype": "normal",
          "begindate": "2026-01-01", "enddate": "2026-12-31", "quota": 1000, "balance": 400},
          {"id": 1003, "scheme": 1, "dimension": 1, "dimensionvalue": "12", "archivetype": "normal",
          "begindate": "2100-01-01", "enddate": "2100-12-31", "quota": 1, "balance": 1}],
        """ + change("B", """
        {"archiveid": 1002, "dimensionvalue": "12", "grade": 1, "begindate": "2027-01-01", "enddate": "2098-12-31", "quota_amount": 1500}""", other);
    }

    @Test
    void changeAuditMovesQuotaAndBalanceByTheDifference() {
        // The balance moves by the quota difference rather than being reset: 1500 - 1000 = 500, so
        // 400 becomes 900.
        assertOk(run(changedArchive(null), op("ccm_archive_change", "audit", "\"ids\": [151]")));
        DynamicObject archive = Jobs.find("ccm_archive", 1002L);
        assertEquals(0, new BigDecimal("1500").compareTo(archive.getBigDecimal("quota")));
        assertEquals(0, new BigDecimal("900").compareTo(archive.getBigDecimal("balance")));
        assertEquals(1L, archive.getLong("grade"));
        assertEquals("12", archive.getString("dimensionvalue"));
        assertEquals("2027-01-01", day(archive.getDate("begindate")));
        assertEquals("2098-12-31", day(archive.getDate("enddate")));
        assertEquals("C", Jobs.find("ccm_archive_change", 151L).getString("billstatus"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "| \"ccm_recalmutex\": [{\"id\": 7, \"archiveid\": 1002}] | 151 | 正在进行信用重算或初始化",
        // each row clears the other archive's stored range, but the two new ranges share 2098-12-31
        "{\"id\": 152, \"billno\": \"C2\", \"billstatus\": \"B\", \"scheme\": 1, \"schemeentry\": [{\"archiveid\": 1003, \"dimensionvalue\": \"12\", \"begindate\": \"2098-12-31\", \"enddate\": \"2100-12-31\", \"quota_amount\": 1}]} | | 151, 152 | 与“C2”分录第1行变更相同的维度成员"})
    void changeAuditRefusals(String otherBill, String data, String ids, String message) {
        // An empty CSV column arrives as null, so the first case adds no other bill and the second
        // adds no extra data. A balance still at 400 shows that neither bill in the batch was
        // applied.
        Result r = run(changedArchive(otherBill) + (data == null ? "" : ", " + data),
                op("ccm_archive_change", "audit", "\"ids\": [" + ids + "]"));
        assertRefused(r, message);
        assertEquals(0, new BigDecimal("400").compareTo(Jobs.find("ccm_archive", 1002L).getBigDecimal("balance")));
    }

    @Test
    void tempSaveSeedsRemarksOfANewBill() {
        // Temporary bills keep their old header remark in textfield. A new bill seeds remarknew
        // from it, and e_remarknew from e_remark.
        assertOk(run("", op("ccm_temp_archive", "save", """
            "data": [{"id": 171, "billno": "T1", "scheme": 1, "textfield": "t", "temparchiveentry": [{"mainarchiveid": 1001, "e_remark": "e"}]}]""")));
        DynamicObject bill = Jobs.find("ccm_temp_archive", 171L);
        assertEquals("t", bill.getString("remarknew"));
        assertEquals("t", bill.getString("textfield"));
        assertEquals("e", bill.getDynamicObjectCollection("temparchiveentry").get(0).getString("e_remarknew"));
    }

    private static Result tempSubmit(String begin, String end, long mainArchive) {
        // Bill 181 holds textfield old, remarknew new and one row on the given main archive.
        // Submit can therefore be judged both on its dates and on the remark it takes.
        return run("""
            "ccm_temp_archive": [{"id": 181, "billno": "T1", "billstatus": "A", "scheme": 1, "begindate": "%s", "enddate": "%s",
              "textfield": "old", "remarknew": "new", "temparchiveentry": [{"mainarchiveid": %d}]}]""".formatted(begin, end, mainArchive),
            op("ccm_temp_archive", "submit", "\"ids\": [181]"));
    }

    @Test
    void tempSubmitWithinTheMainArchiveTakesTheNewRemark() {
        // The bill's range equals archive 1001's bounds exactly, and it passes because both ends
        // are inclusive.
        assertOk(tempSubmit("2026-01-01", "2099-12-31", 1001));
        DynamicObject bill = Jobs.find("ccm_temp_archive", 181L);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("new", bill.getString("textfield"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "2027-01-01 | 2027-06-30 | 999  | 第1行分录的主档案不存在",
        "2025-12-31 | 2027-06-30 | 1001 | 必须在主档案的生效日期范围“2026-01-01 - 2099-12-31”之内",
        "2027-01-01 | 2100-01-01 | 1001 | 必须在主档案的生效日期范围",
        "2027-06-30 | 2027-01-01 | 1001 | 结束日期必须大于等于开始日期"})
    void tempSubmitRefusesDatesOutsideAnExistingMainArchive(String begin, String end, long mainArchive, String message) {
        // Archive 999 does not exist, and the other cases start one day early, end one day late or
        // reverse the dates. Each case leaves the bill at status A.
        Result r = tempSubmit(begin, end, mainArchive);
        assertRefused(r, message);
        assertEquals("A", Jobs.find("ccm_temp_archive", 181L).getString("billstatus"));
    }
}
