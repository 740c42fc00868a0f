/*
 * Runs credit-control jobs end to end through Jobs.run and checks their effects. Each test builds
 * one JSON request from seeded data rows, optional params and a list of operations. It then checks
 * the returned result and re-reads the stored rows with Jobs.find or the shared assertFigures
 * helper. The journal tests reuse one fixture, so their expected figures are derived from its four
 * detail rows.
 */
package kd.scmc.ccm.opplugin.journal;

import static kd.scmc.ccm.opplugin.journal.BalanceAdjustmentJobsTest.assertFigures;
import static kd.scmc.ccm.opplugin.journal.BalanceAdjustmentJobsTest.assertOk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.OperationRunner;
import kd.scmc.ccm.Jobs;

/** Jobs 23 (ccm_journaldetail delete) and 24 (ccm_achive_privilege unaudit). */
class JournalAndPrivilegeJobsTest {

    /** Archive 1001 after journals 501 (REDUCE 300), 502 (INCREASE 50), 504 (REDUCE 5); 1002 after 503 (REDUCE 20). */
    private static final String ARCHIVES_AND_DETAILS = """
        "ccm_archive": [{"id": 1001, "scheme": 1, "dimension": 1, "dimensionvalue": "11", "archivetype": "normal",
          "begindate": "2026-01-01", "enddate": "2099-12-31", "quota": 1000, "balance": 745, "reducesum": 305, "increasesum": 50},
         {"id": 1002, "scheme": 1, "dimension": 1, "dimensionvalue": "12", "archivetype": "normal",
          "begindate": "2026-01-01", "enddate": "2099-12-31", "quota": 500, "balance": 480, "reducesum": 20}],
        "ccm_journaldetail": [{"id": 501, "archiveid": 1001, "direction": "REDUCE", "amount": 300},
          {"id": 502, "archiveid": 1001, "direction": "INCREASE", "amount": 50},
          {"id": 503, "archiveid": 1002, "direction": "REDUCE", "amount": 20},
          {"id": 504, "archiveid": 1001, "direction": "REDUCE", "amount": 5}]""";

    /**
     * Only 501, 502 and 503 are deleted. 504 stays, so archive 1001 must keep its REDUCE of 5
     * afterwards.
     */
    private static final String DELETE = """
        "operations": [{"entity": "ccm_journaldetail", "operation": "delete", "ids": [501, 502, 503]}]""";

    // Job 23: deleting details restores each of their archives' balance and sums, archive by archive.
    @Test
    void deleteRestoresEachArchive() {
        // The fixture and the operation are spliced into a single request. The data object wraps
        // the ccm_archive and ccm_journaldetail arrays.
        OperationRunner.Result result = Jobs.run("{\"data\": {" + ARCHIVES_AND_DETAILS + "}, " + DELETE + "}");
        assertOk(result);
        // Archive 1001 undoes 501 and 502: balance 745 + 300 − 50 = 995, reduce sum 305 − 300 = 5,
        // and increase sum 50 − 50 = 0. These are the same three figures the fixture seeds in that
        // order.
        assertFigures(1001, 995, 5, 0);
        // Archive 1002 undoes 503 only: balance 480 + 20 = 500 and reduce sum 20 − 20 = 0.
        assertFigures(1002, 500, 0, 0);
        assertNull(Jobs.find("ccm_journaldetail", 501L));
        // 504 still existing shows that only the listed ids are removed, even though it shares
        // archive 1001 with deleted rows.
        assertNotNull(Jobs.find("ccm_journaldetail", 504L));
    }

    // A recalculation holding one detail's archive refuses the delete: details and archives stay.
    @Test
    void recalculationHoldRefusesDelete() {
        // The mutex row names only archive 1002. The checks below expect archive 1001 and its
        // detail 501 to stay untouched as well, so the whole delete is refused.
        OperationRunner.Result result = Jobs.run("{\"data\": {" + ARCHIVES_AND_DETAILS
                + ", \"ccm_recalmutex\": [{\"id\": 1, \"archiveid\": 1002}]}, " + DELETE + "}");
        // The supplier lists the text column of every message, and it is only built when the
        // assertion fails.
        assertTrue(result.has("error", "正在进行信用重算或初始化"), () -> String.valueOf(result.messages.stream().map(m -> m[2]).toList()));
        // The figures equal the seeded ones, so nothing was adjusted before the refusal.
        assertFigures(1001, 745, 305, 50);
        assertFigures(1002, 480, 20, 0);
        assertNotNull(Jobs.find("ccm_journaldetail", 501L));
    }

    // Job 24, per mode: the source bill's amount REDUCE journal (in the mode's journal entity) refuses
    // the unaudit; an INCREASE or a non-amount journal does not.
    @ParameterizedTest
    @CsvSource({"false, REDUCE, amount, false", "true, REDUCE, amount, false",
        "false, INCREASE, amount, true", "true, REDUCE, days, true"})
    void privilegeUnauditRefusedWhileTheSourceBillHasAReduceJournal(boolean newMode, String direction,
            String quotaType, boolean passes) {
        // The mode picks the journal entity and the name of its source-entity key:
        // ccm_journaldetail with entityid, or ccm_journal with entitykey. The journal row points
        // at the privilege bill's source (sm_salorder, SO1, id 7) in both modes.
        OperationRunner.Result result = Jobs.run("""
            {"params": {"usenewcreditctl": %s},
             "data": {"ccm_achive_privilege": [{"id": 70, "billno": "P1", "billstatus": "C", "srcbillentity": "sm_salorder",
                 "srcbillno": "SO1", "srcbillid": 7}],
               "%s": [{"id": 1, "%s": "sm_salorder", "billno": "SO1", "billid": 7, "direction": "%s", "quotatype": "%s", "amount": 100}]},
             "operations": [{"entity": "ccm_achive_privilege", "operation": "unaudit", "ids": [70]}]}
            """.formatted(newMode, newMode ? "ccm_journaldetail" : "ccm_journal", newMode ? "entityid" : "entitykey",
                direction, quotaType));
        assertEquals(passes, result.ok, () -> String.valueOf(result.messages.stream().map(m -> m[2]).toList()));
        // A refused unaudit leaves the bill at C, and a passing one moves it to A.
        assertEquals(passes ? "A" : "C", Jobs.find("ccm_achive_privilege", 70L).getString("billstatus"));
        if (!passes) {
            assertTrue(result.has("error", "源单“SO1”已使用"));
        }
    }
}
