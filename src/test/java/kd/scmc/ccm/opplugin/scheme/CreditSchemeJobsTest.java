/*
 * Checks the save, submit, unaudit and disable rules of credit schemes. Each test goes through one
 * helper that seeds a default scheme with id 2, bill strategies numbered from 61, an archive 1002
 * of scheme 2 and a recalculation hold on archive 1001. A second helper counts the error messages
 * whose text contains a given fragment. Most tests run once per credit-control mode through the
 * usenewcreditctl parameter.
 */
package kd.scmc.ccm.opplugin.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.host.OperationRunner.Result;
import kd.scmc.ccm.Jobs;

/**
 * Message rows are read as arrays: index 0 is the level, 1 the bill number and 2 the text.
 */
class CreditSchemeJobsTest {

    /**
     * The Gson instance parses the default scheme and the test's fragment into maps, so that the
     * fragment can override single keys.
     */
    private static final Gson GSON = new Gson();

    /**
     * Runs "operation [ids]" (ids default 2) on credit schemes: scheme 2 is the defaults overlaid with the
     * fragment; strategies 61, 62... (check type 1) are "entity/forward action/reduce/increase/check ops";
     * archive 1001 (of S01) is held by a recalculation, archive 1002 (of S02) is not.
     */
    @SuppressWarnings("unchecked")
    private static Result scheme(boolean newMode, String scheme, String op, String... strategies) {
        // Strategy rows are joined with commas into the ccm_billstrategy array of the request.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < strategies.length; i++) {
            // The limit of −1 keeps trailing empty fields. For example,
            // "sm_salorder/reduce/,audit,//" splits into [sm_salorder, reduce, ",audit,", "", ""].
            // Any part that is missing entirely is filled with "".
            String[] s = strategies[i].split("/", -1);
            // The %1$d reuses the row id in its number, so the first row is id 61 with number
            // BS61.
            rows.append(i == 0 ? "" : ",").append("""
                {"id": %d, "number": "BS%1$d", "status": "C", "enable": "1", "checktype": 1, "entity": "%s",
                 "forwardaction": "%s", "reduceops": "%s", "increaseops": "%s", "checkops": "%s"}"""
                .formatted(61 + i, s[0], s.length > 1 ? s[1] : "", s.length > 2 ? s[2] : "",
                        s.length > 3 ? s[3] : "", s.length > 4 ? s[4] : ""));
        }
        Map<String, Object> record = GSON.fromJson("""
            {"id": 2, "number": "S02", "status": "A", "enable": "1", "orgscope": "GLOBAL", "checktype": 1, "dimension": 1}""",
            Map.class);
        // Keys in the fragment replace the defaults. For example, "status": "C" makes the scheme
        // audited, and "checktype": 10 replaces 1.
        record.putAll(GSON.fromJson("{" + scheme + "}", Map.class));
        // The op string is split at its space. "unaudit 1,2" runs unaudit on ids 1,2, and a bare
        // "save" runs on id 2.
        return Jobs.run("""
            {"params": {"usenewcreditctl": %s},
             "data": {"bos_entityobject": [{"id": "sm_delivernotice", "number": "sm_delivernotice"}],
               "ccm_billstrategy": [%s],
               "ccm_creditscheme": [%s],
               "ccm_archive": [{"id": 1002, "scheme": 2, "dimensionvalue": "12", "archivetype": "normal"}],
               "ccm_recalmutex": [{"id": 1, "archiveid": 1001}]},
             "operations": [{"entity": "ccm_creditscheme", "operation": "%s", "ids": [%s]}]}
            """.formatted(newMode, rows, GSON.toJson(record), op.split(" ")[0], op.contains(" ") ? op.split(" ")[1] : "2"));
    }

    /**
     * Only messages at error level count. A warning with matching text is ignored.
     */
    private static long errors(Result r, String part) {
        return r.messages.stream().filter(m -> m[0].equals("error") && m[2].contains(part)).count();
    }

    // Job 1: each repeated org is one error; a repeated entity + check type pair is one error, new mode only.
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void saveReportsRepeatedOrgsAndStrategies(boolean newMode) {
        // Org 1 appears three times, giving two repeats and so two errors. The three strategies
        // all share sm_salorder with check type 1, yet they yield only one error, and only in the
        // new mode.
        Result r = scheme(newMode, """
            "orgentry": [{"org": 1}, {"org": 1}, {"org": 2}, {"org": 1}],
            "entry": [{"billstrategy": 61}, {"billstrategy": 62}, {"billstrategy": 63}]""", "save",
            "sm_salorder", "sm_salorder", "sm_salorder");
        assertEquals(2, errors(r, "O1"));
        assertEquals(newMode ? 1 : 0, errors(r, "不允许有“业务单据”和“信控形式”重复"));
    }

    // Job 2: a KZFW010 scheme binds only privilege strategies, in the new mode.
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void submitKzfw010SchemeBindsOnlyPrivilegeStrategies(boolean newMode) {
        // Check type 10 comes from the fragment. Strategy 62 is on sm_salorder, which is not the
        // privilege entity, so the new mode refuses it. The old mode submits the scheme and moves
        // it to B.
        Result r = scheme(newMode, """
            "checktype": 10, "entry": [{"billstrategy": 61}, {"billstrategy": 62}]""", "submit",
            "ccm_achive_privilege", "sm_salorder");
        assertEquals(!newMode, r.ok);
        assertEquals(newMode ? 1 : 0, errors(r, "只需要绑定“特权审批申请单”"));
        if (!newMode) {
            assertEquals("B", Jobs.find("ccm_creditscheme", 2L).getString("status"));
        }
    }

    /**
     * Global scope passes without orgs. Org scope fails with no rows, and also when any row lacks
     * an org, even next to a valid one.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"GLOBAL | [] | true", "ORG | [] | false",
        "ORG | [{\"org\": 1}, {}] | false", "ORG | [{\"org\": 1}] | true"})
    void submitNeedsOrgsOutsideGlobalScope(String scope, String orgs, boolean ok) {
        // No strategies are passed, so only the org scope rule can fail.
        Result r = scheme(false, "\"orgscope\": \"" + scope + "\", \"orgentry\": " + orgs, "submit");
        assertEquals(ok, r.ok);
        assertEquals(ok ? 0 : 1, errors(r, "请填写额度共享范围的组织"));
    }

    // Strategies: entity/forward action/reduce ops/increase ops/check ops.
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "sm_salorder/reduce/,audit,//         | sm_salorder/reduce/,audit,/,x,/      | 1",
        "sm_salorder/reduce///                | sm_salorder/reduce///                | 0",
        "sm_salorder/increase//,unaudit,/     | sm_salorder/increase/,a,/,unaudit,/  | 1",
        "sm_salorder/reduce/,audit,//         | sm_salorder/increase/,audit,//       | 0",
        "sm_salorder/reduce/,audit,//         | sm_delivernotice/reduce/,audit,//    | 0",
        "sm_salorder/reduce/,a,//,save,submit,| sm_salorder/reduce/,b,//,,submit,    | 1",
        "sm_salorder/reduce/,a,//,save,,      | sm_salorder/reduce/,b,//,,submit,    | 0"})
    void submitRefusesConflictingStrategies(String a, String b, int conflicts) {
        // A conflict needs the same entity, the same direction and a shared op. For example,
        // ",save,submit," and ",,submit," share submit in their check ops, but ",save,," and
        // ",,submit," share nothing. Different directions or different entities never conflict.
        // The submit passes exactly when no conflict is reported.
        Result r = scheme(false, "\"entry\": [{\"billstrategy\": 61}, {\"billstrategy\": 62}]", "submit", a, b);
        assertEquals(conflicts, errors(r, "存在同一业务单据且操作相同"));
        assertEquals(conflicts == 0, r.ok);
    }

    // A row without a strategy is passed over; the rows around it are still compared.
    @Test
    void submitComparesStrategiesAcrossRowsWithoutOne() {
        // Strategies 61 and 62 are identical, so skipping the empty middle row must still yield
        // one conflict.
        Result r = scheme(false, "\"entry\": [{\"billstrategy\": 61}, {}, {\"billstrategy\": 62}]", "submit",
            "sm_salorder/reduce/,audit,//", "sm_salorder/reduce/,audit,//");
        assertEquals(1, errors(r, "存在同一业务单据且操作相同"));
    }

    // The order check is a warning (new mode only): the submit still goes through.
    @ParameterizedTest
    @CsvSource({"true, sm_delivernotice, ccm_achive_privilege, sm_salorder, true",
        "true, sm_salorder, ccm_achive_privilege, sm_delivernotice, false",
        "false, sm_delivernotice, sm_salorder, sm_salorder, false"})
    void submitWarnsOnOrderAgainstSalesFlow(boolean newMode, String e1, String e2, String e3, boolean warned) {
        // All three strategies reduce with distinct ops, so only the order can raise a message.
        // Delivery notice, then privilege, then sales order is warned in the new mode. Sales
        // order, then privilege, then delivery notice is not warned, and neither is the old mode.
        Result r = scheme(newMode, "\"entry\": [{\"billstrategy\": 61}, {\"billstrategy\": 62}, {\"billstrategy\": 63}]",
            "submit", e1 + "/reduce/,a,", e2 + "/reduce/,b,", e3 + "/reduce/,c,");
        assertTrue(r.ok, () -> r.messages.stream().map(m -> m[2]).toList().toString());
        assertEquals(warned, r.has("warning", "销售常规流程顺序"));
        // Status B shows the scheme was submitted despite the warning.
        assertEquals("B", Jobs.find("ccm_creditscheme", 2L).getString("status"));
    }

    // Jobs 3 and 4: only the scheme owning the held archive (1001 of S01) is refused; the batch stops.
    @ParameterizedTest
    @ValueSource(strings = {"unaudit", "disable"})
    void unauditAndDisableRefusedForSchemeWithHeldArchive(String op) {
        // Both schemes are seeded as audited, and the op runs on ids 1 and 2. Exactly one message,
        // naming S01, is expected.
        Result r = scheme(false, "\"status\": \"C\"", op + " 1,2");
        assertEquals(1, r.messages.size());
        assertEquals("S01", r.messages.get(0)[1]);
        assertTrue(r.has("error", "正在重算/初始化"));
        assertEquals("C", Jobs.find("ccm_creditscheme", 1L).getString("status"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"unaudit", "disable"})
    void unauditAndDisablePassWhenNoArchiveOfTheSchemeIsHeld(String op) {
        // Only scheme 2 is processed, and its archive 1002 has no hold.
        Result r = scheme(false, "\"status\": \"C\"", op + " 2");
        assertTrue(r.ok);
        // Disable clears enable but keeps status C, while unaudit keeps enable and returns the
        // status to A.
        assertEquals(op.equals("disable") ? "0" : "1", Jobs.find("ccm_creditscheme", 2L).getString("enable"));
        assertEquals(op.equals("disable") ? "C" : "A", Jobs.find("ccm_creditscheme", 2L).getString("status"));
    }
}
