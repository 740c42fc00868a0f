/*
 * Drives ccm_archiveapply through save, submit, audit and unaudit with Jobs and checks what was
 * stored. run splices the shared DATA fragment and each test's own records into one JSON scenario,
 * and bill builds the common one-bill case. row and day read back the first entry row and its
 * dates. Refusals are checked by the error text and also by the bill status staying where it was,
 * so a refusing validator must also stop the state change.
 */
package kd.scmc.ccm.opplugin.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationRunner.Result;
import kd.scmc.ccm.Jobs;

/** Jobs 10 to 13 (ccm_archiveapply) and the dimension-value, date-range and unaudit rules they rest on. */
class ArchiveApplyJobsTest {

    /** Customer 13 is a version of master 11; scheme 2 is perpetual; scheme 3 keys on customer + org. */
    private static final String DATA = """
        "bd_customer": [{"id": 13, "masterid": 11, "number": "C001", "name": "Acme v2"}],
        "bos_entityobject": [{"id": "bos_org", "number": "bos_org"}],
        "ccm_role": [{"id": 2, "number": "ORG", "name": "Org", "roletype": "ORG", "entity": "bos_org", "status": "C", "enable": "1"}],
        "ccm_dimension": [{"id": 2, "number": "D02", "status": "C", "enable": "1", "entry": [{"role": 1}, {"role": 2}]}],
        "ccm_creditscheme": [
          {"id": 2, "number": "S02", "status": "C", "enable": "1", "orgscope": "GLOBAL", "validity": "PERPETUAL", "checktype": 1, "dimension": 1, "currency": 1},
          {"id": 3, "number": "S03", "status": "C", "enable": "1", "orgscope": "GLOBAL", "validity": "YEAR", "checktype": 1, "dimension": 2, "currency": 1}]""";

    private static Result run(String data, String operations) {
        // The comma is added only for non-empty extra data, because a trailing comma would make
        // the scenario invalid JSON.
        return Jobs.run("{\"data\": {" + DATA + (data.isEmpty() ? "" : ", " + data) + "}, \"operations\": [" + operations + "]}");
    }

    /** One bill A1 of the scheme with the given rows, run through the operation. */
    private static Result bill(String op, int scheme, String rows) {
        // Bill 111 is always stored with status A and a 2027-01-01 to 2099-12-31 range, so each
        // test varies only the operation, the scheme and the rows.
        return run("""
            "ccm_archiveapply": [{"id": 111, "billno": "A1", "billstatus": "A", "scheme": %d,
              "begindate": "2027-01-01", "enddate": "2099-12-31", "entry": [%s]}]""".formatted(scheme, rows),
            "{\"entity\": \"ccm_archiveapply\", \"operation\": \"" + op + "\", \"ids\": [111]}");
    }

    static void assertOk(Result r) {
        // On failure the assertion shows the third element of each result message, which holds the
        // message text.
        assertTrue(r.ok, () -> r.messages.stream().map(m -> m[2]).toList().toString());
    }

    static String day(Date date) {
        // Reduces a date to its calendar day so that tests compare dates without the time of day.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static DynamicObject row(long billId) {
        return Jobs.find("ccm_archiveapply", billId).getDynamicObjectCollection("entry").get(0);
    }

    @Test
    void saveKeepsRemarksInStepSeedingOnlyNewBills() {
        assertOk(run("""
            "ccm_archiveapply": [{"id": 101, "billno": "A1", "scheme": 1, "remark": "old", "entry": [{"e_remark": "old"}]}]""", """
            {"entity": "ccm_archiveapply", "operation": "save", "ids": [101],
             "data": [{"id": 102, "billno": "A2", "scheme": 1, "remark": "r", "entry": [{"e_remark": "er"}]}]}"""));
        DynamicObject loaded = Jobs.find("ccm_archiveapply", 101L);
        DynamicObject created = Jobs.find("ccm_archiveapply", 102L);
        assertEquals("", loaded.getString("remark"));
        assertEquals("", row(101).getString("e_remark"));
        assertEquals("r", created.getString("remark"));
        assertEquals("r", created.getString("remarknew"));
        assertEquals("er", row(102).getString("e_remarknew"));
    }

    @Test
    void submitGivesRowsWithoutFullRangeTheBillsRange() {
        // The row gives only a beginrange of 2028-01-01. Because its range is incomplete it takes
        // the bill's whole range, and the 2028 date is overridden.
        assertOk(bill("submit", 1, """
            {"role0": 12, "roletype0": "bd_customer", "quota_amount": 100, "beginrange": "2028-01-01"}"""));
        assertEquals("B", Jobs.find("ccm_archiveapply", 111L).getString("billstatus"));
        assertEquals("2027-01-01", day(row(111).getDate("beginrange")));
        assertEquals("2099-12-31", day(row(111).getDate("endrange")));
    }

    @Test
    void submitOnPerpetualSchemeRunsFromTodayForHundredYears() {
        // Scheme 2 has validity PERPETUAL, so the bill's own 2027 to 2099 dates are replaced.
        assertOk(bill("submit", 2, """
            {"role0": 12, "roletype0": "bd_customer", "quota_amount": 100}"""));
        DynamicObject apply = Jobs.find("ccm_archiveapply", 111L);
        String today = day(new Date());
        assertEquals(today, day(apply.getDate("begindate")));
        // The year is added on the string: on 2027-03-05 the expected end date is 2127 followed by
        // -03-05.
        assertEquals(Integer.parseInt(today.substring(0, 4)) + 100 + today.substring(4), day(apply.getDate("enddate")));
        assertEquals(today, day(row(111).getDate("beginrange")));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "1 | {\"quota_amount\": 1} | 请填写第1行维度成员",
        "1 | {\"role0\": 12, \"roletype0\": \"bd_customer\", \"beginrange\": \"2030-01-01\", \"endrange\": \"2029-12-31\"} | 结束日期必须大于等于开始日期",
        "1 | {\"role0\": 12, \"roletype0\": \"bd_customer\", \"beginrange\": \"2020-01-01\", \"endrange\": \"2020-12-31\"} | 应该晚于系统当前日期",
        // customer 13's master is 11, which archive 1001 already holds
        "1 | {\"role0\": 13, \"roletype0\": \"bd_customer\"} | 已存在生效日期范围是“2026-01-01 - 2099-12-31”的信用档案",
        // perpetual: one value twice is refused whatever the ranges
        "2 | {\"role0\": 12, \"roletype0\": \"bd_customer\", \"beginrange\": \"2027-01-01\", \"endrange\": \"2027-12-31\"}, {\"role0\": 12, \"roletype0\": \"bd_customer\", \"beginrange\": \"2030-01-01\", \"endrange\": \"2030-12-31\"} | 存在重复的维度成员"})
    void submitRefusesBadRows(int scheme, String rows, String message) {
        Result r = bill("submit", scheme, rows);
        assertTrue(r.has("error", message));
        // The bill staying at A shows that submit was refused outright.
        assertEquals("A", Jobs.find("ccm_archiveapply", 111L).getString("billstatus"));
    }

    @ParameterizedTest
    @CsvSource({"2027-12-31, false", "2028-01-01, true"})
    void rangesOfOneValueInABillMayNotShareADay(String secondBegin, boolean ok) {
        // Both range ends are inclusive. A second range beginning 2027-12-31 shares that day with
        // the first and is refused; one beginning 2028-01-01 is not.
        Result r = bill("submit", 1, """
            {"role0": 12, "roletype0": "bd_customer", "beginrange": "2027-01-01", "endrange": "2027-12-31"},
            {"role0": 12, "roletype0": "bd_customer", "beginrange": "%s", "endrange": "2028-12-31"}""".formatted(secondBegin));
        assertEquals(ok, r.ok);
        assertEquals(!ok, r.has("error", "存在重复的维度成员"));
    }

    // Yearly scheme 3: a value entered without dates is a duplicate only when it is entered again.
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void valueWithoutDatesIsDuplicateOnlyWhenRepeated(boolean repeated) {
        // The dateless row pairs customer 12 with org 2, unlike the dated rows with org 1, so it
        // can clash only with a copy of itself. The two dated org-1 rows cover consecutive years
        // and never clash.
        String dateless = "{\"role0\": 12, \"roletype0\": \"bd_customer\", \"role1\": 2, \"roletype1\": \"bos_org\"}";
        Result r = bill("submit", 3, """
            {"role0": 12, "roletype0": "bd_customer", "role1": 1, "roletype1": "bos_org", "beginrange": "2027-01-01", "endrange": "2027-12-31"},
            {"role0": 12, "roletype0": "bd_customer", "role1": 1, "roletype1": "bos_org", "beginrange": "2028-01-01", "endrange": "2028-12-31"},
            %s""".formatted(repeated ? dateless + ", " + dateless : dateless));
        assertEquals(!repeated, r.ok);
        assertEquals(repeated, r.has("error", "存在重复的维度成员"));
    }

    @Test
    void billWithoutBeginDateIsNotComparedByDate() {
        // The dimension value joins the role ids with a hyphen, customer then org, as in 12-1. The
        // stored archive on 12-1 ended in 2026, and the bill has an end date but no begin date,
        // yet submit passes.
        assertOk(run("""
            "ccm_archive": [{"id": 2001, "scheme": 3, "dimension": 2, "dimensionvalue": "12-1", "archivetype": "normal",
              "begindate": "2026-01-01", "enddate": "2026-12-31"}],
            "ccm_archiveapply": [{"id": 111, "billno": "A1", "scheme": 3, "enddate": "2099-12-31",
              "entry": [{"role0": 12, "roletype0": "bd_customer", "role1": 1, "roletype1": "bos_org"}]}]""",
            "{\"entity\": \"ccm_archiveapply\", \"operation\": \"submit\", \"ids\": [111]}"));
    }

    @Test
    void billsSubmittedTogetherMayNotOverlapOnOneValue() {
        // A1 and A2 both cover 2027-12-31 for customer 12 under scheme 1, so each is refused with
        // a message naming the other. A3 keys on customer plus org under scheme 3 and draws no
        // message.
        Result r = run("", """
            {"entity": "ccm_archiveapply", "operation": "submit", "data": [
              {"id": 121, "billno": "A1", "scheme": 1, "entry": [{"role0": 12, "roletype0": "bd_customer", "beginrange": "2027-01-01", "endrange": "2027-12-31"}]},
              {"id": 122, "billno": "A2", "scheme": 1, "entry": [{"role0": 12, "roletype0": "bd_customer", "beginrange": "2027-12-31", "endrange": "2028-12-31"}]},
              {"id": 123, "billno": "A3", "scheme": 3, "entry": [{"role0": 12, "roletype0": "bd_customer", "role1": 1, "roletype1": "bos_org"}],
               "begindate": "2027-01-01", "enddate": "2027-12-31"}]}""");
        assertTrue(r.has("error", "存在与“A2”相同的维度成员"));
        assertTrue(r.has("error", "存在与“A1”相同的维度成员"));
        // The second element of each message carries the bill number.
        assertFalse(r.messages.stream().anyMatch(m -> m[1].equals("A3")));
    }

    @Test
    void perpetualSchemeRefusesAValueWithAnyStoredArchive() {
        // Archive 2001 ended in 2020, yet under perpetual scheme 2 its mere existence refuses a
        // new bill on value 12.
        Result r = run("""
            "ccm_archive": [{"id": 2001, "scheme": 2, "dimension": 1, "dimensionvalue": "12", "archivetype": "normal",
              "begindate": "2020-01-01", "enddate": "2020-12-31", "quota": 1, "balance": 1}],
            "ccm_archiveapply": [{"id": 111, "billno": "A1", "scheme": 2, "entry": [{"role0": 12, "roletype0": "bd_customer"}]}]""",
            "{\"entity\": \"ccm_archiveapply\", \"operation\": \"submit\", \"ids\": [111]}");
        assertTrue(r.has("error", "“Customer:Globex”已存在信用档案"));
    }

    @Test
    void auditCreatesArchivePerRowKeyedOnMasterIdsAndRelatedToEarlierArchive() {
        // scheme 3 already holds "11-2" up to the day before the applied range
        assertOk(run("""
            "ccm_archive": [{"id": 2001, "scheme": 3, "dimension": 2, "dimensionvalue": "11-2", "archivetype": "normal",
              "begindate": "2026-01-01", "enddate": "2026-12-31", "quota": 1, "balance": 1, "relatedid": 2001}],
            "ccm_archiveapply": [{"id": 131, "billno": "A1", "billstatus": "B", "scheme": 3, "begindate": "2027-01-01", "enddate": "2099-12-31",
              "entry": [{"role0": 13, "roletype0": "bd_customer", "role1": 2, "roletype1": "bos_org", "grade": 1,
                "quota_amount": 500, "beginrange": "2027-01-01", "endrange": "2027-12-31"}]}]""",
            "{\"entity\": \"ccm_archiveapply\", \"operation\": \"audit\", \"ids\": [131]}"));
        // Customer 13 is stored by its master id 11, giving the value 11-2. The end date is moved
        // to the last second of 2027-12-31, and quota and balance both start at the applied 500.
        // relatedid is copied from archive 2001, whose range ends the day before the new one
        // begins.
        DynamicObject archive = Jobs.find("ccm_archive", row(131).getLong("archiveid"));
        assertEquals("11-2", archive.getString("dimensionvalue"));
        assertEquals(11L, archive.getLong("role0"));
        assertEquals(2L, archive.getLong("role1"));
        assertEquals("bos_org", archive.getString("roletype1"));
        assertEquals("2027-01-01", day(archive.getDate("begindate")));
        assertEquals("2027-12-31 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(archive.getDate("enddate")));
        assertEquals("NOEFFECT", archive.getString("effectstate"));
        assertEquals(0, new BigDecimal("500").compareTo(archive.getBigDecimal("quota")));
        assertEquals(0, new BigDecimal("500").compareTo(archive.getBigDecimal("balance")));
        assertEquals(1L, archive.getLong("unit"));
        assertEquals(1L, archive.getLong("grade"));
        assertEquals(2001L, archive.getLong("relatedid"));
    }

    /**
     * Audited bill 141 covers archive 1001 from base.json and archive 1002. Archive 1002's balance
     * of 300 is below its quota of 500, so part of its quota has been used.
     */
    private static final String AUDITED = """
        "ccm_archive": [{"id": 1002, "scheme": 1, "dimension": 1, "dimensionvalue": "12", "archivetype": "normal",
          "begindate": "2026-01-01", "enddate": "2099-12-31", "quota": 500, "balance": 300}],
        "ccm_archiveapply": [{"id": 141, "billno": "A1", "billstatus": "C", "scheme": 1,
          "entry": [{"archiveid": 1001, "role0": 11, "roletype0": "bd_customer"}, {"archiveid": 1002, "role0": 12, "roletype0": "bd_customer"}]}]""";

    /**
     * Unaudits bill 141 on its own; each unaudit test runs it after its own data.
     */
    private static final String UNAUDIT = "{\"entity\": \"ccm_archiveapply\", \"operation\": \"unaudit\", \"ids\": [141]}";

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void unauditRefusedWhenTheModesJournalNamesAnArchive(boolean newMode) {
        // usenewcreditctl picks which journal entity blocks unaudit: ccm_journaldetail when true,
        // ccm_journal when false. Journal 7 names archive 1002.
        String journal = newMode ? "ccm_journaldetail" : "ccm_journal";
        Result r = Jobs.run("{\"params\": {\"usenewcreditctl\": " + newMode + "}, \"data\": {" + AUDITED + ", \"" + journal
                + "\": [{\"id\": 7, \"archiveid\": 1002}]}, \"operations\": [" + UNAUDIT + "]}");
        assertTrue(r.has("error", "存在信用流水，无法反审核"));
        // Archive 1001 surviving shows that the whole bill was refused, even though the blocking
        // journal names only 1002.
        assertNotNull(Jobs.find("ccm_archive", 1001L));
        assertEquals("C", Jobs.find("ccm_archiveapply", 141L).getString("billstatus"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "\"ccm_temp_archive\": [{\"id\": 7, \"billno\": \"T1\", \"temparchiveentry\": [{\"mainarchiveid\": 1002}]}] | 存在临时信用档案申请单",
        "\"ccm_archive_change\": [{\"id\": 7, \"billno\": \"C1\", \"schemeentry\": [{\"archiveid\": 1002}]}] | 存在信用档案变更申请单",
        "\"ccm_recalmutex\": [{\"id\": 7, \"archiveid\": 1002}] | 正在进行信用重算或初始化"})
    void unauditRefusedWhileAnotherBillOrARecalculationHoldsAnArchive(String holder, String message) {
        // Each holder names only archive 1002, and archive 1001 surviving shows that the whole
        // bill was refused.
        Result r = run(AUDITED + ", " + holder, UNAUDIT);
        assertTrue(r.has("error", message));
        assertNotNull(Jobs.find("ccm_archive", 1001L));
    }

    @Test
    void unauditDeletesOnlyArchivesWhoseQuotaIsUntouched() {
        // a journal of the other mode and a recalculation of another archive do not stand in the way
        assertOk(run(AUDITED + """
            , "ccm_journaldetail": [{"id": 7, "archiveid": 1002}], "ccm_recalmutex": [{"id": 7, "archiveid": 9}]""", UNAUDIT));
        // Archive 1001 is deleted, while 1002, with balance 300 against quota 500, is kept; the
        // bill still returns to status A.
        assertNull(Jobs.find("ccm_archive", 1001L));
        assertNotNull(Jobs.find("ccm_archive", 1002L));
        assertEquals("A", Jobs.find("ccm_archiveapply", 141L).getString("billstatus"));
    }
}
