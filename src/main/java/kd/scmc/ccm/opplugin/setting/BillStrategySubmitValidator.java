/*
 * Checks a credit bill-strategy record before it is submitted, adding an error message to the
 * entity for each rule it breaks instead of stopping at the first failure. validate() loops over
 * the entities. For each one it parses the comma-separated operation fields into sets and checks
 * that the reduce, increase, close, unclose and check operations agree with each other. It then
 * confirms that registered plugins can be loaded and checks the check-value and recalculation
 * entries that the control type requires. When the new credit control parameter is on, it also
 * rebuilds the saved recalculation filters from JSON and compares their text with the status
 * conditions that each configured operation implies.
 */
package kd.scmc.ccm.opplugin.setting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;
import kd.scmc.ccm.common.ks.KsLoader;

/**
 * 单据策略提交校验器
 * <p>
 * 描述：该类用于校验单据策略提交前的有效性
 */
public class BillStrategySubmitValidator extends AbstractValidator {

    /**
     * Entity numbers whose recalculation bill filter is compared with the reduce and increase
     * operations; for any other entity checkReCalBillFilter returns without checking.
     */
    private static final Set<String> REDUCE_BILL =
            new HashSet<>(Arrays.asList("ocbsoc_saleorder", "sm_salorder", "sm_delivernotice",
                    "im_saloutbill", "ar_busbill", "ar_finarbill", "cas_recbill", "cas_paybill"));

    /**
     * Entity numbers whose recalculation close filter is compared with the close operations in
     * checkReCalCloseFilter.
     */
    private static final Set<String> CLOSE_BILL =
            new HashSet<>(Arrays.asList("ocbsoc_saleorder", "sm_salorder", "sm_delivernotice",
                    "pm_purorderbill"));

    /**
     * 准备属性
     *
     * @return Set<String> 属性集合
     */
    @Override
    public Set<String> preparePropertys() {
        // Adds the fields the checks below read to the superclass selection: the entity number
        // resolves the bill metadata, and the two filter JSON fields are used to rebuild the
        // recalculation filters.
        Set<String> selector = super.preparePropertys();
        selector.add("entity.number");
        selector.add("reduceops");
        selector.add("increaseops");
        selector.add("recalbillfilterjson_tag");
        selector.add("closeops");
        selector.add("recalclosefilterjson_tag");
        return selector;
    }

    /**
     * 进行校验
     */
    @Override
    public void validate() {
        // Each entity is checked on its own, so one record's errors do not stop the others from
        // being reported.
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            validate(data);
        }
    }

    /**
     * 数据校验
     *
     * @param data 扩展数据实体
     */
    private void validate(ExtendedDataEntity data) {
        // Several independent rules follow, and each failing rule adds its own message, so one
        // record can receive several errors.
        DynamicObject billStrategy = data.getDataEntity();
        String reduceOp = billStrategy.getString("reduceops");
        String increaseOp = billStrategy.getString("increaseops");
        String closeOp = billStrategy.getString("closeops");
        String uncloseOp = billStrategy.getString("uncloseops");
        String checkOp = billStrategy.getString("checkops");
        String forwardAction = billStrategy.getString("forwardaction");

        // The capacity of 16 is only a sizing hint; the sets are filled from the comma-separated
        // operation fields below.
        Set<String> reduceOps = new HashSet<>(16);
        Set<String> increaseOps = new HashSet<>(16);
        Set<String> closeOpOps = new HashSet<>(16);
        Set<String> checkOps = new HashSet<>(16);

        if (!StringUtils.isBlank(reduceOp)) {
            // The stored value starts with a separator, so the first character is dropped before
            // splitting: ",audit,,submit" becomes "audit,,submit", which splits into audit, an
            // empty entry that the blank check skips, and submit.
            String[] reduceCreditOps = reduceOp.substring(1).split(",");
            for (String op : reduceCreditOps) {
                if (StringUtils.isNotBlank(op)) {
                    reduceOps.add(op);
                }
            }
        }

        if (!StringUtils.isBlank(increaseOp)) {
            String[] increaseCreditOps = increaseOp.substring(1).split(",");
            // Increase operations are compared with the reduce set that is already filled, so the
            // reduce field must be parsed first; an operation present in both lists raises a
            // single error however many overlaps there are.
            boolean isContainSameOp = false;
            for (String op : increaseCreditOps) {
                if (StringUtils.isNotBlank(op)) {
                    increaseOps.add(op);
                    // 判断信用占用与信用返还操作是否有相同操作
                    if (reduceOps.contains(op)) {
                        isContainSameOp = true;
                    }
                }
            }
            if (isContainSameOp) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("信用占用和信用返还不允许存在相同操作，请重新选择。",
                                "BillStrategySubmitValidator_9", "scmc-ccm-opplugin", new Object[0]));
            }
        }

        if (!StringUtils.isBlank(closeOp)) {
            String[] closeCreditOps = closeOp.substring(1).split(",");
            for (String op : closeCreditOps) {
                if (StringUtils.isNotBlank(op)) {
                    closeOpOps.add(op);
                }
            }
        }
        // Unclose operations are only tested against the close set and are not kept; one shared
        // operation is enough to raise the error.
        if (!StringUtils.isBlank(uncloseOp)) {
            String[] uncloseCreditOps = uncloseOp.substring(1).split(",");
            boolean isContainSameOp = false;
            for (String op : uncloseCreditOps) {
                if (StringUtils.isNotBlank(op)) {
                    if (closeOpOps.contains(op)) {
                        isContainSameOp = true;
                    }
                }
            }
            if (isContainSameOp) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("信用关闭和信用反关闭不允许存在相同操作，请重新选择。",
                                "CCM-W-278402", "scmc-ccm-opplugin", new Object[0]));
            }
        }

        if (!StringUtils.isBlank(checkOp)) {
            String[] checkCreditOps = checkOp.substring(1).split(",");
            for (String op : checkCreditOps) {
                if (StringUtils.isNotBlank(op)) {
                    checkOps.add(op);
                }
            }
        }

        // The sizes count distinct non-blank operations, so an operation listed twice counts once.
        int reduceOpSize = reduceOps.size();
        int increaseOpSize = increaseOps.size();
        int checkOpSize = checkOps.size();

        // Reduce and increase operations must be configured together; for example, two reduce
        // operations with no increase operation is an error.
        if ((reduceOpSize == 0 && increaseOpSize > 0) || (reduceOpSize > 0 && increaseOpSize == 0)) {
            this.addErrorMessage(data,
                    ResManager.loadKDString("“信用占用操作”和“信用返还操作”需同时配置或不配置，请修改。",
                            "BillStrategySubmitValidator_8", "scmc-ccm-opplugin", new Object[0]));
        }

        // [信用方向]为[占用]，信用占用操作只允许保留一个
        if (reduceOpSize > 1 && "reduce".equals(forwardAction)) {
            this.addErrorMessage(data,
                    ResManager.loadKDString("信用方向为“占用”时，信用占用操作只允许选择一个。",
                            "BillStrategySubmitValidator_1", "scmc-ccm-opplugin", new Object[0]));
        }

        // “信用方向”为[返还]，信用返还操作只允许保留一个
        if (increaseOpSize > 1 && "increase".equals(forwardAction)) {
            this.addErrorMessage(data,
                    ResManager.loadKDString("信用方向为“返还”时，信用返还操作只允许选择一个。",
                            "BillStrategySubmitValidator_2", "scmc-ccm-opplugin", new Object[0]));
        }

        // 信用检查操作，要完全包含信用占用操作
        if (!checkOps.isEmpty()) {
            // Every reduce operation must also be a check operation. With reduce {audit, submit}
            // and check {submit}, audit is missing and the record is rejected. When no check
            // operation is set, this rule is skipped.
            boolean hasNotIn = reduceOps.stream().anyMatch(op -> !checkOps.contains(op));
            if (hasNotIn) {
                this.addErrorMessage(data, ResManager.loadKDString("“信用检查操作”完全包含“信用占用操作”的数据才能提交。", "CCM-W-302847",
                        "scmc-ccm-opplugin", new Object[0]));
            }
        }

        // 检查接口不为空，必须有对象存在
        String checkPluginType = billStrategy.getString("plugintype");
        String checkPlugin = billStrategy.getString("plugin");
        // 初始化接口不为空，必须有对象存在
        String recalPluginType = billStrategy.getString("recalculateplugintype");
        String recalPlugin = billStrategy.getString("recalculateplugin");
        // A plugin is verified only when its name is filled; the boolean chooses which strategy
        // label appears in the message.
        if (StringUtils.isNotBlank(checkPlugin)) {
            checkPluginExist(data, checkPluginType, checkPlugin, true);
        }
        if (StringUtils.isNotBlank(recalPlugin)) {
            checkPluginExist(data, recalPluginType, recalPlugin, false);
        }

        // Control types KZFW002 and KZFW006 require at least one check operation.
        String checkType = billStrategy.getString("checktype.number");
        // 校验控制形式与检查操作
        if (checkOpSize == 0 && ("KZFW002".equals(checkType) || "KZFW006".equals(checkType))) {
            this.addErrorMessage(data,
                    ResManager.loadKDString("当前信用控制形式需要配置“信用检查操作”。",
                            "BillStrategySubmitValidator_10",
                            "scmc-ccm-opplugin", new Object[0]));
        }

        // 校验控制形式与操作
        DynamicObjectCollection checkEntry = billStrategy.getDynamicObjectCollection("checkentry");
        // For KZFW001, KZFW011 and KZFW010, check-value rows are rejected when no reduce, increase
        // or check operation exists, and the value-configuration rules below apply.
        if ("KZFW001".equals(checkType) || "KZFW011".equals(checkType)
                || "KZFW010".equals(checkType)) {
            if (reduceOpSize == 0 && increaseOpSize == 0 && checkOpSize == 0) {
                if (checkEntry != null && checkEntry.size() > 0) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("请先配置信用占用操作或信用返还操作或信用检查操作，再维护检查取值配置。",
                                    "BillStrategySubmitValidator_11", "scmc-ccm-opplugin",
                                    new Object[0]));
                }
            }
            // Only KZFW001 also requires check-value rows once any operation is set, and it lets
            // either the check entry or the recalculation entry meet the entry requirement; the
            // other two types need the check entry itself.
            if ("KZFW001".equals(checkType)) {

                // 已配置信用操作时，必须维护“检查取值配置”
                if (reduceOpSize > 0 || increaseOpSize > 0 || checkOpSize > 0) {
                    if (checkEntry == null || checkEntry.size() <= 0) {
                        this.addErrorMessage(data,
                                ResManager.loadKDString("信用占用操作或信用返还操作或信用检查操作已经配置，请维护检查取值配置并设置取值公式。",
                                        "BillStrategySubmitValidator_15", "scmc-ccm-opplugin",
                                        new Object[0]));
                    }
                }

                // 控制形式为信用检查时，“检查取值”和“重算取值”至少维护一个
                checkValueConfiguration(data, true);
            } else {
                // 不为信用检查时，只需维护“检查取值”
                checkValueConfiguration(data, false);
            }
        }

        // Runs for every record after the field rules, whatever the control type.
        checkReCalConditions(data);
    }

    /**
     * 初始化策略重算过滤条件校验
     *
     * @param data 扩展数据实体
     */
    private void checkReCalConditions(ExtendedDataEntity data) {
        // The filter consistency checks run only when the new credit control application parameter
        // is enabled; otherwise this method adds nothing.
        if (CcmAppParamHelper.useNewCreditCtl()) {
            DynamicObject billStrategy = data.getDataEntity();
            String entityNum = billStrategy.getDynamicObject("entity").getString("number");
            // The bill's main entity metadata is needed both to rebuild the filters and to look up
            // whether the status properties exist.
            MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(entityNum);
            // 初始化策略占用操作过滤条件校验
            checkReCalBillFilter(data, billEntity);
            // 初始化策略关闭操作过滤条件校验
            checkReCalCloseFilter(data, billEntity);
        }
    }

    /**
     * 初始化策略占用操作过滤条件校验
     *
     * @param data       扩展数据实体
     * @param billEntity 单据实体
     */
    private void checkReCalBillFilter(ExtendedDataEntity data, MainEntityType billEntity) {
        DynamicObject billStrategy = data.getDataEntity();
        String entityNum = billEntity.getName();
        String reduceOps = billStrategy.getString("reduceops");
        String increaseOps = billStrategy.getString("increaseops");
        // The operation fields are read before this test, but nothing is evaluated for entities
        // outside REDUCE_BILL.
        if (!REDUCE_BILL.contains(entityNum)) {
            return;
        }
        String reCalBillFilterJson = billStrategy.getString("recalbillfilterjson_tag");
        // A blank filter JSON yields null, and filterContains treats null as containing nothing,
        // so any status-bearing operation below then produces the error.
        QFilter reCalFilter = getFilterFromJson(billEntity, reCalBillFilterJson);
        Set<String> reduceOpSet = new HashSet<>(16);
        if (StringUtils.isNotBlank(reduceOps)) {
            // Here the raw value is split without dropping the first character; the leading empty
            // piece is removed by the blank filter instead.
            reduceOpSet = Arrays.stream(reduceOps.split(","))
                    .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        }
        Set<String> increaseOpSet = new HashSet<>(16);
        if (StringUtils.isNotBlank(increaseOps)) {
            increaseOpSet = Arrays.stream(increaseOps.split(","))
                    .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        }
        // The status rules apply only when the bill entity has a billstatus property.
        IDataEntityProperty billStatus = billEntity.findProperty("billstatus");
        if (billStatus != null) {
            boolean hasError = false;
            // billstatus = 'C'
            if (reduceOpSet.contains("audit")) {
                // Each rule requires the filter to carry the status condition implied by the
                // operation. Later rules run only while no mismatch has been found, so at most one
                // message is added.
                hasError = !filterContains(reCalFilter, "billstatus = 'C'");
            }
            // billstatus IN ('B', 'C') 或 ('C','B')
            if (!hasError && reduceOpSet.contains("submit")) {
                // The IN condition is matched as text, so both value orders are accepted: the
                // filter may list B before C or C before B.
                hasError = !filterContains(reCalFilter, "billstatus IN ('B','C')")
                        && !filterContains(reCalFilter, "billstatus IN ('C','B')");
            }
            // billstatus = 'D'
            if (!hasError && "cas_paybill".equals(entityNum) && reduceOpSet.contains("pay")) {
                hasError = !filterContains(reCalFilter, "billstatus = 'D'");
            }
            // billstatus = 'D'
            if (!hasError && "cas_recbill".equals(entityNum)
                    && increaseOpSet.contains("receivingrec")) {
                // receivingrec is looked up in the increase set, not the reduce set.
                hasError = !filterContains(reCalFilter, "billstatus = 'D'");
            }
            if (hasError) {
                this.addErrorMessage(data,
                        ResManager.loadKDString(
                                "信用占用操作与重算占用条件不一致，会导致重算后信用额度数据不准确，请核对后修改。", "CCM-W-765467",
                                "scmc-ccm-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 初始化策略关闭操作过滤条件校验
     *
     * @param data       扩展数据实体
     * @param billEntity 单据实体
     */
    private void checkReCalCloseFilter(ExtendedDataEntity data, MainEntityType billEntity) {
        DynamicObject billStrategy = data.getDataEntity();
        String entityNum = billEntity.getName();
        String closeOps = billStrategy.getString("closeops");
        // Without close operations there is nothing to compare, so the method returns before
        // reading the filter.
        if (StringUtils.isBlank(closeOps)) {
            return;
        }
        if (!CLOSE_BILL.contains(entityNum)) {
            return;
        }
        String reCalCloseFilterJson = billStrategy.getString("recalclosefilterjson_tag");
        QFilter reCalCloseFilter = getFilterFromJson(billEntity, reCalCloseFilterJson);
        Set<String> closeOpSet = Arrays.stream(closeOps.split(","))
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // Only the whole-bill bizclose rule depends on a closestatus property; the row-level rules
        // below are checked by entity number alone.
        IDataEntityProperty closeStatus = billEntity.findProperty("closestatus");
        boolean hasError = false;
        if (closeStatus != null) {
            // closestatus = 'B'
            if (closeOpSet.contains("bizclose")) {
                hasError = !filterContains(reCalCloseFilter, "closestatus = 'B'");
            }
        }
        // billentry.rowclosestatus = 'B'
        if (!hasError && "sm_salorder".equals(entityNum) && closeOpSet.contains("rowclose")) {
            // The row-level rules chain on hasError like the bill rules, so the first mismatch
            // stops further checks and only one message is added.
            hasError = !filterContains(reCalCloseFilter,
                    "billentry.rowclosestatus = 'B'");
        }
        // billentry.rowterminatestatus = 'B'
        if (!hasError && "sm_salorder".equals(entityNum) && closeOpSet.contains("rowterminate")) {
            hasError = !filterContains(reCalCloseFilter,
                    "billentry.rowterminatestatus = 'B'");
        }
        // billentry.rowclosestatus = 'B'
        if (!hasError && "sm_delivernotice".equals(entityNum) && closeOpSet.contains("rowclose")) {
            hasError = !filterContains(reCalCloseFilter,
                    "billentry.rowclosestatus = 'B'");
        }
        // billentry.rowterminatestatus = 'B'
        if (!hasError && "sm_delivernotice".equals(entityNum)
                && closeOpSet.contains("rowterminate")) {
            hasError = !filterContains(reCalCloseFilter,
                    "billentry.rowterminatestatus = 'B'");
        }
        // billentry.rowterminatestatus = 'B'
        if (!hasError && "pm_purorderbill".equals(entityNum)
                && closeOpSet.contains("rowterminate")) {
            hasError = !filterContains(reCalCloseFilter,
                    "billentry.rowterminatestatus = 'B'");
        }
        // itementry.entryclosestatus = 'B'
        if (!hasError && "ocbsoc_saleorder".equals(entityNum) && closeOpSet.contains("entryclose")) {
            hasError = !filterContains(reCalCloseFilter,
                    "itementry.entryclosestatus = 'B'");
        }
        if (hasError) {
            this.addErrorMessage(data,
                    ResManager.loadKDString("信用关闭操作与重算关闭条件不一致，会导致重算后信用额度数据不准确，请核对后修改。",
                            "CCM-W-635035", "scmc-ccm-opplugin", new Object[0]));
        }
    }

    /**
     * 判断过滤器是否包含条件
     *
     * @param qFilter   过滤器
     * @param condition 条件
     * @return 是否包含
     */
    private boolean filterContains(QFilter qFilter, String condition) {
        // A missing filter counts as not containing the condition, which makes the caller report a
        // mismatch.
        if (qFilter == null) {
            return false;
        }
        // Parentheses are stripped from both sides so that grouping and IN lists compare as plain
        // text; for example, "billstatus IN ('B','C')" becomes "billstatus IN 'B','C'".
        String filterStr = qFilter.toString().replace("(", "").replace(")", "");
        condition = condition.replace("(", "").replace(")", "");
        // The condition must begin the filter text or follow a space, so "closestatus = 'B'" does
        // not match inside "billentry.rowclosestatus = 'B'", where it follows "row".
        if (filterStr.startsWith(condition) || filterStr.contains(" " + condition)) {
            return true;
        }
        return false;
    }

    /**
     * 根据JSON生成过滤条件
     *
     * @param billEntity 单据实体
     * @param formula    公式
     * @return 过滤条件
     */
    private QFilter getFilterFromJson(MainEntityType billEntity, String formula) {
        // 根据json生成过滤条件
        if (!StringUtils.isBlank(formula) && billEntity != null) {
            // The JSON is read as a CRCondition and only its filter condition is kept; the filter
            // is built against the bill entity so that field names resolve to its properties.
            FilterCondition filterCondition =
                    SerializationUtils.fromJsonString(formula, CRCondition.class)
                            .getFilterCondition();
            FilterBuilder filterBuilder = new FilterBuilder(billEntity, filterCondition);
            // buildFilter must run before getQFilter reads the built filter.
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        }
        return null;
    }

    /**
     * 检查插件存在性
     *
     * @param data          扩展数据实体
     * @param pluginType    插件类型
     * @param pluginName    插件名称
     * @param isCheckPlugin 是否为检查插件
     */
    private void checkPluginExist(ExtendedDataEntity data, String pluginType, String pluginName,
            boolean isCheckPlugin) {
        String check = ResManager.loadKDString("检查策略", "BillStrategySubmitValidator_3",
                "scmc-ccm-opplugin", new Object[0]);
        String recal = ResManager.loadKDString("初始化策略", "BillStrategySubmitValidator_4",
                "scmc-ccm-opplugin", new Object[0]);
        String message = ResManager.loadKDString("“%1$s”中注册的插件“%2$s”不存在，请检查。",
                "BillStrategySubmitValidator_5", "scmc-ccm-opplugin", new Object[0]);
        // Plugin type "ks" is looked up as a script through KsLoader, and a null result counts as
        // missing; any other type is treated as a Java class name.
        if ("ks".equals(pluginType)) {
            // KS 脚本插件
            KsLoader ksLoader = new KsLoader();
            Map<String, String> script = ksLoader.getScript(pluginName);
            if (script == null) {
                this.addErrorMessage(data,
                        String.format(message, isCheckPlugin ? check : recal, pluginName));
            }
        } else {
            try {
                // Only ClassNotFoundException is turned into a message; any other throwable raised
                // while loading the class propagates.
                Class.forName(pluginName);
            } catch (ClassNotFoundException e) {
                this.addErrorMessage(data,
                        String.format(message, isCheckPlugin ? check : recal, pluginName));
            }
        }
    }

    /**
     * 检查值配置
     *
     * @param data               扩展数据实体
     * @param needCheckRecalEntry 是否需要检查重算条目
     */
    private void checkValueConfiguration(ExtendedDataEntity data, boolean needCheckRecalEntry) {
        DynamicObject billStrategy = data.getDataEntity();
        DynamicObjectCollection checkEntry =
                billStrategy.getDynamicObjectCollection("checkentry");
        DynamicObjectCollection recalEntry = billStrategy.getDynamicObjectCollection("recalentry");
        // With needCheckRecalEntry true, either entry having rows is enough; with false, the check
        // entry itself must have rows. For example, one recalculation row and no check rows passes
        // only in the first case.
        if ((needCheckRecalEntry && recalEntry.size() == 0 && checkEntry.size() == 0)
                || (!needCheckRecalEntry && checkEntry.size() == 0)) {
            this.addErrorMessage(data,
                    ResManager.loadKDString("请维护检查策略、检查取值配置并设置取值公式。",
                            "BillStrategySubmitValidator_13", "scmc-ccm-opplugin", new Object[0]));
        }
        // Check-row formulas are required only when there is no recalculation entry. Each blank
        // formula adds its own message with a 1-based row number, so index 0 is reported as row 1.
        if (recalEntry.size() == 0) {
            for (int i = 0; i < checkEntry.size(); i++) {
                DynamicObject checkRow = checkEntry.get(i);
                String checkFormula = checkRow.getString("newcheckformula_tag");
                if (StringUtils.isBlank(checkFormula)) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString(
                                    "请填写“检查取值配置分录”第%1$s行的“取值公式”。",
                                    "BillStrategySubmitValidator_14", "scmc-ccm-opplugin",
                                    new Object[0]),
                            i + 1));
                }
            }
        }
    }
}
