/*
 * Warns, without blocking, when a credit scheme's bill strategies are listed out of the usual
 * sales flow order. It runs only when the new credit control parameter is on. For each scheme it
 * maps each strategy's bill entity number to a rank from the static table. Rows with no strategy,
 * no entity or an entity missing from the table are skipped. It then compares adjacent ranks and
 * adds one warning at the first decrease.
 */
package kd.scmc.ccm.opplugin.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;

/**
 * 业务单据的顺序规划提示，提示“信控方案绑定的单据策略的顺序”和“销售常规流程顺序：要货订单>销售订单>发货通知单>销售出库单>暂估应收单>财务应收单”，不一致时，会影响信用重算。
 *
 */
public class CreditSchemeStrategyOrderValidator extends AbstractValidator {

    /**
     * A lower rank means an earlier step in the sales flow; entity numbers not in this map are not
     * checked.
     */
    private static final Map<String, Integer> entityOrder = new HashMap<>();

    static {
        entityOrder.put("ocbsoc_saleorder", 0);
        entityOrder.put("sm_salorder", 1);
        entityOrder.put("sm_delivernotice", 2);
        entityOrder.put("im_saloutbill", 3);
        entityOrder.put("ar_busbill", 4);
        entityOrder.put("ar_finarbill", 5);
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = super.preparePropertys();
        // The strategy must be loaded so its entity can be read in validate.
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

            // 检查方案中的单据策略顺序
            DynamicObjectCollection strategyEntry = creditScheme.getDynamicObjectCollection("entry");
            if (strategyEntry == null || strategyEntry.isEmpty()) {
                continue;
            }

            List<Integer> billOrderList = new ArrayList<>(strategyEntry.size());
            for (DynamicObject entry : strategyEntry) {
                // 获取单据策略
                DynamicObject billStrategy = entry.getDynamicObject("billstrategy");
                if (billStrategy == null) {
                    continue;
                }
                // 单据类型
                DynamicObject billEntity = billStrategy.getDynamicObject("entity");
                if (billEntity == null) {
                    continue;
                }
                String entityNum = billEntity.getString("number");

                // Unranked entities are dropped, so order is only compared among ranked rows in
                // entry order.
                Integer order = entityOrder.get(entityNum);
                if (order != null) {
                    billOrderList.add(order);
                }
            }
            if (billOrderList.isEmpty()) {
                continue;
            }
            //检查单据策略顺序是否与常规流程一致
            for (int i = 0; i < (billOrderList.size()-1); i++) {
                Integer preOrder = billOrderList.get(i);
                Integer nextOrder = billOrderList.get(i+1);
                if(nextOrder < preOrder){
                    addWarningMessage(data, ResManager.loadKDString("信控方案绑定的单据策略的顺序与销售常规流程顺序“要货订单>销售订单>发货通知单>销售出库单>暂估应收单>财务应收单”不一致，会影响信用重算，请确认是否提交？",
                            "CCM-W-346331", "scmc-ccm-opplugin", new Object[0]));
                    // Stopping here gives each scheme at most one warning.
                    break;
                }
            }
        }
    }
}
