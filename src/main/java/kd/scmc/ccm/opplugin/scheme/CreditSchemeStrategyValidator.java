/*
 * Rejects a credit scheme in which two bill strategies share both bill entity number and check
 * type id, only under the new credit control parameter. It builds one key per strategy row and
 * collects the keys in a set per scheme. The first repeated key adds one error and ends the scan
 * for that scheme.
 */
package kd.scmc.ccm.opplugin.scheme;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;

/**
 * 检查信控方案单据策略“业务单据”不允许有重复组合。
 * <p>
 * 策略：同一个信控方案，允许存在多个相同的“业务单据”，但是这些“业务单据”在信控方案中的“信控形式”不允许重复。
 * <p>
 * 组合：BillEntity + CheckType 结果集应该唯一
 *
 */
public class CreditSchemeStrategyValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = super.preparePropertys();
        // The strategy must be loaded so its entity and check type can be read in validate.
        selector.add("billstrategy");
        return selector;
    }

    @Override
    public void validate() {
        if(!CcmAppParamHelper.useNewCreditCtl()){
            return;
        }

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject creditScheme = data.getDataEntity();

            // 检查方案中的单据策略及信用形式是否重复
            DynamicObjectCollection strategyEntry = creditScheme.getDynamicObjectCollection("entry");
            if (strategyEntry == null || strategyEntry.isEmpty()) {
                continue;
            }

            Set<String> entityCheckTypeSet = new HashSet<>(strategyEntry.size());
            for (DynamicObject entry : strategyEntry) {
                // 获取单据策略
                DynamicObject billStrategy = entry.getDynamicObject("billstrategy");
                if (billStrategy == null) {
                    continue;
                }

                // 单据类型
                DynamicObject billEntity = billStrategy.getDynamicObject("entity");
                // 信用形式
                DynamicObject checkType = billStrategy.getDynamicObject("checktype");
                // A row lacking either part builds no key and so can never count as a duplicate.
                if (checkType == null || billEntity == null) {
                    continue;
                }

                // 业务单据+信控形一起生成唯一字符串
                String uniqueStrategyStr = String.format("%s-%s", billEntity.getString("number"), checkType.getLong("id"));
                // Set.add returns false when the key is already present, which marks the
                // duplicate.
                if (!entityCheckTypeSet.add(uniqueStrategyStr)) {
                    addErrorMessage(data, ResManager.loadKDString("不允许有“业务单据”和“信控形式”重复的单据策略，请修改。",
                            "CCM-W-681806", "scmc-ccm-opplugin", new Object[0]));
                    // Stopping after the first duplicate gives each scheme at most one error.
                    break;
                }
            }
        }
    }
}
