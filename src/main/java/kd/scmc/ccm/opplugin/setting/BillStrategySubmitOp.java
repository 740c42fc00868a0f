/*
 * Handles submitting a bill strategy. It asks the operation to load the credit-setting fields and
 * registers a submit validator. Inside the operation transaction, it copies each check entry's
 * checkdescnew into checkdesc, so both hold the same text.
 */
package kd.scmc.ccm.opplugin.setting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BillStrategySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These keys are added to the fields the operation loads. They include checkdesc and
        // checkdescnew, which beginOperationTransaction reads and writes below.
        List<String> keys = e.getFieldKeys();
        keys.add("checktype");
        keys.add("reduceops");
        keys.add("increaseops");
        keys.add("checkops");
        keys.add("closeops");
        keys.add("uncloseops");
        keys.add("forwardaction");
        keys.add("plugintype");
        keys.add("plugin");
        keys.add("recalculateplugintype");
        keys.add("recalculateplugin");
        keys.add("newcheckfilter_tag");
        keys.add("newcheckformula_tag");
        keys.add("checkdesc");
        keys.add("checkdescnew");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new BillStrategySubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();

        for (DynamicObject bill : bills) {
            // Every row of every bill's check entry is visited, and the change is made on the
            // entity objects the operation is processing.
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("checkentry");
            for (DynamicObject entry : entries) {
                String oldRemark = entry.getString("checkdesc");
                String newRemark = entry.getString("checkdescnew");
                // Only rows whose two descriptions differ are written; rows that already match are
                // left unchanged.
                if (!StringUtils.equals(oldRemark, newRemark)) {
                    // 将描述字段 checkdescnew 的值同步到 checkdesc
                    entry.set("checkdesc", newRemark);
                }
            }
        }
    }
}
