/*
 * Checks the jobs that build per-entity credit configuration from bill registers and bill
 * strategies. Registers fill a ccm_entityconfig with the org key, dates, dimensions and the
 * selector fields to load. Strategies are checked on save and submit, and their audit and unaudit
 * rebuild the selectors and the ccm_serviceregister rows that bind operations to occupy, return,
 * check, close or unclose actions. Helpers turn short text into filter and formula tags, and read
 * the stored selectors and registrations back as sorted strings for order-free comparison.
 */
package kd.scmc.ccm.opplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationRunner.Result;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.Jobs;

class BillRegisterAndStrategyJobsTest {
    private static final Gson GSON = new Gson();

    /** A filter tag (README form) as a JSON string literal; rows like "billstatus in B C", joined by ";". */
    private static String filter(String rows) {
        // Each row splits on spaces into a field, a compare type and zero or more values. For
        // example, "billstatus in B C" gives fieldName billstatus, compareType in and value [B,
        // C]. A blank input gives an empty filterRow list.
        List<Map<String, Object>> list = rows.isBlank() ? List.of() : java.util.Arrays.stream(rows.split(";"))
            .map(row -> row.trim().split(" ")).map(p -> Map.<String, Object>of("fieldName", p[0], "compareType", p[1],
                "value", List.of(p).subList(2, p.length))).toList();
        // Encoding twice turns the filter JSON into a quoted JSON string. That string can then sit
        // as the value of a _tag field in the request template.
        return GSON.toJson(GSON.toJson(Map.of("filterCondition", Map.of("filterRow", list))));
    }

    /**
     * CsvSource hands an empty unquoted cell over as null. Mapping it to "" keeps the word null
     * out of the formatted JSON.
     */
    private static String n(String csv) {
        return csv == null ? "" : csv;
    }

    /**
     * The formula tag is double-encoded the same way as the filter tag, so it can also be embedded
     * as a string.
     */
    private static String formula(String expression) {
        return GSON.toJson(GSON.toJson(Map.of("expression", expression)));
    }

    /**
     * Strategy 60 on sm_salorder is always sent inline as data. Script p1 declares
     * billentry.material as a required field, which the plugin lookups and the selector rebuild
     * rely on.
     */
    private static Result strategyOp(boolean newMode, String op, String strategy) {
        return Jobs.run("""
            {"params": {"usenewcreditctl": %s}, "scripts": {"p1": {"requiredfields": "billentry.material"}},
             "operations": [{"entity": "ccm_billstrategy", "operation": "%s", "data": [{"id": 60, "number": "BS60",
               "entity": "sm_salorder", %s}]}]}""".formatted(newMode, op, strategy));
    }

    private static Set<String> selectors(String entity) {
        // The TreeSet makes the comparison independent of row order and drops repeated fields.
        return Jobs.find("ccm_entityconfig", entity).getDynamicObjectCollection("selectors").stream()
            .map(row -> row.getString("field")).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> registers() {
        // Each registration becomes one line, such as "sm_salorder audit occupy". Querying with no
        // filter returns every row in the store.
        return QueryServiceHelper.query("ccm_serviceregister", "entity,operation,action", null).stream()
            .map(r -> r.getString("entity") + " " + r.getString("operation") + " " + r.getString("action"))
            .collect(Collectors.toCollection(TreeSet::new));
    }

    // Job 5, per mode; the new mode needs billdate (fatal). Roles: 2 not audited, 3 with an empty register field.
    @ParameterizedTest
    @CsvSource({"false, '', true", "true, '', false", "true, bizdate, true"})
    void billRegisterSaveBuildsEntityConfig(boolean newMode, String billdate, boolean ok) {
        Result r = Jobs.run("""
            {"params": {"usenewcreditctl": %s},
             "data": {"ccm_role": [{"id": 2, "number": "MATERIAL", "status": "A", "enable": "1"},
                                   {"id": 3, "number": "SALEMAN", "status": "C", "enable": "1"}]},
             "operations": [{"entity": "ccm_billregister", "operation": "save", "data": [{"id": 80, "number": "R1",
               "entity": "sm_salorder", "org": "org", "billdate": "%s", "customer": "customer", "material": "material"}]}]}
            """.formatted(newMode, billdate));
        // Only the new mode with an empty billdate fails. It stops with a fatal message before any
        // config is written.
        assertEquals(ok, r.ok);
        DynamicObject config = Jobs.find("ccm_entityconfig", "sm_salorder");
        if (!ok) {
            assertTrue(r.has("fatal", "请先维护“日期”字段"));
            assertNull(config);
            return;
        }
        assertEquals("org", config.getString("orgKey"));
        assertEquals(billdate, config.getString("billdateKey"));
        assertEquals(List.of("1 customer"), config.getDynamicObjectCollection("dimensions").stream()
            .map(d -> d.getLong("role") + " " + d.getString("rolekey")).toList());
        // Billno is always a selector. The org, the customer and a non-empty billdate are added,
        // but material is not expected.
        Set<String> expected = new TreeSet<>(Set.of("billno", "customer", "org"));
        if (!billdate.isEmpty()) {
            expected.add(billdate);
        }
        assertEquals(expected, selectors("sm_salorder"));
    }

    @Test
    void billRegisterSaveNeedsEntityAndReplacesAnExistingConfig() {
        // A register with no entity is refused with an error.
        assertTrue(Jobs.run("""
            {"operations": [{"entity": "ccm_billregister", "operation": "save", "data": [{"number": "R1"}]}]}""")
            .has("error", "请先选择单据"));
        // The seeded config carries old values in every part. The save must replace them all
        // rather than merge.
        Result r = Jobs.run("""
            {"data": {"ccm_entityconfig": [{"id": "sm_salorder", "number": "sm_salorder", "orgKey": "old",
               "dimensions": [{"role": 1, "rolekey": "old"}], "selectors": [{"field": "old"}]}]},
             "operations": [{"entity": "ccm_billregister", "operation": "save", "data": [{"number": "R1",
               "entity": "sm_salorder", "currency": "cur", "customer": "customer"}]}]}""");
        assertTrue(r.ok);
        DynamicObject config = Jobs.find("ccm_entityconfig", "sm_salorder");
        // The new register has no org, so the old org key is cleared to "".
        assertEquals("", config.getString("orgKey"));
        assertEquals(1, config.getDynamicObjectCollection("dimensions").size());
        // The old selector is gone. The currency field cur joins billno and the customer.
        assertEquals(Set.of("billno", "cur", "customer"), selectors("sm_salorder"));
    }

    // Every register of a batch is checked and gets its own entity config.
    @Test
    void billRegisterSaveTakesEveryRegisterOfABatch() {
        // One register without an entity makes the whole batch report the error, even though the
        // first register is valid.
        assertTrue(Jobs.run("""
            {"operations": [{"entity": "ccm_billregister", "operation": "save", "data": [
               {"number": "R1", "entity": "sm_salorder"}, {"number": "R2"}]}]}""").has("error", "请先选择单据"));
        // The two registers name different entities, so each gets a config keyed by its own entity
        // with its own org key.
        assertTrue(Jobs.run("""
            {"operations": [{"entity": "ccm_billregister", "operation": "save", "data": [
               {"number": "R1", "entity": "sm_salorder", "org": "org"},
               {"number": "R2", "entity": "ccm_achive_privilege", "org": "salesorg"}]}]}""").ok);
        assertEquals("org", Jobs.find("ccm_entityconfig", "sm_salorder").getString("orgKey"));
        assertEquals("salesorg", Jobs.find("ccm_entityconfig", "ccm_achive_privilege").getString("orgKey"));
    }

    // Job 6: a new bill's old description is copied to the new one; a loaded bill's old one follows the new one.
    @Test
    void billStrategySaveKeepsDescriptionsInStep() {
        // Strategy 61 is loaded by id, so its checkdesc takes checkdescnew, y. Strategy 60 is new,
        // so its checkdescnew takes checkdesc, d.
        Jobs.run("""
            {"data": {"ccm_billstrategy": [{"id": 61, "entity": "sm_salorder",
               "checkentry": [{"checkdesc": "x", "checkdescnew": "y"}]}]},
             "operations": [{"entity": "ccm_billstrategy", "operation": "save", "ids": [61]},
               {"entity": "ccm_billstrategy", "operation": "save", "data": [{"id": 60, "entity": "sm_salorder",
                 "checkentry": [{"checkdesc": "d"}]}]}]}""");
        assertEquals("y", Jobs.find("ccm_billstrategy", 61L).getDynamicObjectCollection("checkentry").get(0).getString("checkdesc"));
        assertEquals("d", Jobs.find("ccm_billstrategy", 60L).getDynamicObjectCollection("checkentry").get(0).getString("checkdescnew"));
    }

    // Save and submit share the op-list rules: ",a,b," form, blanks dropped, shared ops, both-or-neither.
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        ",save,audit,| ,unaudit,      |         |                | reduce   |   | 信用方向为“占用”时",
        ",audit,,    | ,unaudit,      |         |                | reduce   |   | ''",
        ",save,      | ,save,unaudit, |         |                |          |   | 信用占用和信用返还不允许存在相同操作",
        ",audit,     |                |         |                |          |   | 需同时配置或不配置",
        "            | ,unaudit,      |         |                |          |   | 需同时配置或不配置",
        "            |                | ,close, | ,unclose,close,|          |   | 信用关闭和信用反关闭",
        ",audit,     | ,a,b,          |         |                | increase |   | 信用方向为“返还”时",
        "            |                |         |                |          | 2 | 需要配置“信用检查操作”"})
    void saveAndSubmitApplyOpListRules(String reduce, String increase, String close, String unclose, String forward,
            String checkType, String error) {
        // Identical input goes through both operations. Each must report either exactly one
        // message or none.
        for (String op : List.of("save", "submit")) {
            Result r = strategyOp(false, op, """
                "reduceops": "%s", "increaseops": "%s", "closeops": "%s", "uncloseops": "%s", "forwardaction": "%s",
                "checktype": %s""".formatted(n(reduce), n(increase), n(close), n(unclose), n(forward), checkType));
            // The diagnostic prefixes the message texts with the operation name.
            assertEquals(error.isEmpty() ? 0 : 1, r.messages.size(), () -> op + r.messages.stream().map(m -> m[2]).toList());
            assertTrue(error.isEmpty() || r.has("error", error), op);
        }
    }

    // Job 7, both modes: rules pass (filter matching the audit occupy in the new mode); descriptions in step.
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void billStrategySubmitStoresStatusAndDescription(boolean newMode) {
        // Reduce on audit in the new mode needs the recalculation filter billstatus = C. This
        // filter matches it.
        Result r = strategyOp(newMode, "submit", """
            "checktype": 1, "reduceops": ",audit,", "increaseops": ",unaudit,", "checkops": ",audit,",
            "recalbillfilterjson_tag": %s,
            "checkentry": [{"newcheckformula_tag": %s, "checkdesc": "o", "checkdescnew": "n"}]"""
            .formatted(filter("billstatus = C"), formula("amount")));
        assertTrue(r.ok, () -> r.messages.stream().map(m -> m[2]).toList().toString());
        DynamicObject stored = Jobs.find("ccm_billstrategy", 60L);
        // Submit moves the status to B and copies the new description, n, into checkdesc.
        assertEquals("B", stored.getString("status"));
        assertEquals("n", stored.getDynamicObjectCollection("checkentry").get(0).getString("checkdesc"));
    }

    /**
     * In the new mode, reduce on audit must filter billstatus = C, and reduce on submit must
     * filter billstatus in B and C in either order. Extra rows such as customer.id do not matter.
     * An empty filter only passes for other ops, such as save. The old mode does not compare.
     */
    @ParameterizedTest
    @CsvSource({"true, ',audit,', billstatus = C, true", "true, ',audit,', billstatus in B C, false",
        "true, ',submit,', billstatus in B C, true", "true, ',submit,', billstatus in C B, true",
        "true, ',submit,', billstatus = C, false", "true, ',audit,', customer.id = 11;billstatus = C, true",
        "true, ',audit,', '', false", "true, ',save,', '', true", "false, ',audit,', billstatus in B C, true"})
    void submitComparesRecalculationFilterInNewMode(boolean newMode, String reduce, String rows, boolean ok) {
        Result r = strategyOp(newMode, "submit", """
            "reduceops": "%s", "increaseops": ",unaudit,", "recalbillfilterjson_tag": %s"""
            .formatted(reduce, filter(rows)));
        assertEquals(ok, r.ok);
        assertEquals(!ok, r.has("error", "信用占用操作与重算占用条件不一致"));
    }

    @ParameterizedTest
    @CsvSource({"plugin, '', java.lang.String, ''", "plugin, '', no.such.Plugin, “检查策略”中注册的插件“no.such.Plugin”不存在",
        "plugin, ks, p1, ''", "plugin, ks, p2, “检查策略”中注册的插件“p2”不存在",
        "recalculateplugin, ks, p2, “初始化策略”中注册的插件“p2”不存在"})
    void submitLooksUpPlugins(String field, String type, String name, String error) {
        // %stype names the type field and %1$s reuses the field name for the plugin key. For
        // example, "plugintype": "ks", "plugin": "p1".
        Result r = strategyOp(false, "submit", """
            "%stype": "%s", "%1$s": "%s\"""".formatted(field, type, name));
        // With no type, the name is looked up as a class, so java.lang.String is found. With type
        // ks, it is looked up among the scripts, where only p1 exists.
        assertEquals(error.isEmpty(), r.ok);
        assertTrue(error.isEmpty() || r.has("error", error));
    }

    // Job 8, per mode: selectors from filters, formulas, item-class types, plug-ins (ks in the old mode,
    // privilege in the new); actions registered once per operation.
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void billStrategyAuditRebuildsSelectorsAndRegistersActions(boolean newMode) {
        // Strategies 70 and 72 are audited, while 71 is already audited and enabled. Its
        // recalculation formula rowclosestatus is expected among the selectors as well. The stale
        // selector and the pre-existing occupy registration must not survive as extra rows.
        Result r = Jobs.run("""
            {"params": {"usenewcreditctl": %s}, "scripts": {"p1": {"requiredfields": "billentry.material"}},
             "data": {"ccm_entityconfig": [{"id": "sm_salorder", "orgKey": "org", "selectors": [{"field": "stale"}]},
                                           {"id": "ccm_achive_privilege"}],
               "ccm_serviceregister": [{"entity": "sm_salorder", "operation": "audit", "action": "occupy"}],
               "ccm_billstrategy": [
                 {"id": 70, "status": "B", "entity": "sm_salorder", "plugintype": "ks", "plugin": "p1",
                  "reduceops": ",audit,", "increaseops": ",unaudit,", "checkops": ",submit,audit,", "closeops": ",bizclose,",
                  "checkentry": [{"newcheckfilter_tag": %s, "newcheckformula_tag": %s}],
                  "recalentry": [{"newrecalfilter_tag": %s}]},
                 {"id": 71, "status": "C", "enable": "1", "entity": "sm_salorder", "recalentry": [{"newrecalformula_tag": %s}]},
                 {"id": 72, "status": "B", "entity": "ccm_achive_privilege", "uncloseops": ",x,"}]},
             "operations": [{"entity": "ccm_billstrategy", "operation": "audit", "ids": [70, 72]}]}
            """.formatted(newMode, filter("closestatus = A"), formula("itemclass * 2"), filter("customer.id = 11"),
                formula("rowclosestatus")));
        assertTrue(r.ok, () -> r.messages.stream().map(m -> m[2]).toList().toString());
        // The itemclass formula adds both itemclass and itemclasstype. The filters add closestatus
        // and customer.id.
        Set<String> expected = new TreeSet<>(Set.of("billno", "org", "closestatus", "itemclass", "itemclasstype",
            "customer.id", "rowclosestatus"));
        // Only the old mode reads the ks plugin p1, whose required field billentry.material
        // becomes a selector.
        if (!newMode) {
            expected.add("billentry.material");
        }
        assertEquals(expected, selectors("sm_salorder"));
        assertEquals(newMode ? Set.of("billno", "srcbillentity", "srcbillno", "srcbillid") : Set.of("billno"),
            selectors("ccm_achive_privilege"));
        // The ops map to actions: checkops ",submit,audit," gives two check rows, reduce gives
        // occupy, increase gives return, close gives close and unclose gives unclose. The seeded
        // audit occupy row appears once.
        assertEquals(Set.of("ccm_achive_privilege x unclose", "sm_salorder audit check", "sm_salorder audit occupy",
            "sm_salorder bizclose close", "sm_salorder submit check", "sm_salorder unaudit return"), registers());
    }

    // Job 9: refused while an audited scheme binds the strategy; else its entity's registrations are rebuilt.
    @ParameterizedTest
    @CsvSource({"71, false", "72, true"})
    void billStrategyUnauditRefusedWhileBoundElseRebuildsRegistrations(long id, boolean ok) {
        // Strategy 71 is bound by S03, which is audited (C), so its unaudit is refused. Strategy
        // 72 is only bound by S04, which is saved (A), so its unaudit passes. Four registrations
        // are seeded.
        Result r = Jobs.run("""
            {"data": {"ccm_billstrategy": [
                 {"id": 71, "status": "C", "entity": "sm_salorder", "reduceops": ",audit,", "increaseops": ",unaudit,"},
                 {"id": 72, "status": "C", "entity": "sm_salorder", "checkops": ",submit,"}],
               "ccm_creditscheme": [{"id": 3, "number": "S03", "status": "C", "entry": [{"billstrategy": 71}]},
                                    {"id": 4, "number": "S04", "status": "A", "entry": [{"billstrategy": 72}]}],
               "ccm_serviceregister": [{"entity": "sm_salorder", "operation": "audit", "action": "occupy"},
                 {"entity": "sm_salorder", "operation": "unaudit", "action": "return"},
                 {"entity": "sm_salorder", "operation": "submit", "action": "check"},
                 {"entity": "sm_delivernotice", "operation": "save", "action": "check"}]},
             "operations": [{"entity": "ccm_billstrategy", "operation": "unaudit", "ids": [%d]}]}""".formatted(id));
        assertEquals(ok, r.ok);
        assertEquals(!ok, r.has("error", "已被已审核的信控方案引用"));
        // After 72's unaudit, only its submit check row goes. Audit occupy and unaudit return
        // still come from 71, and the sm_delivernotice row is on another entity. That leaves three
        // rows, while a refusal keeps all four.
        assertEquals(ok ? 3 : 4, registers().size());
        assertEquals(ok, !registers().contains("sm_salorder submit check"));
    }
}
