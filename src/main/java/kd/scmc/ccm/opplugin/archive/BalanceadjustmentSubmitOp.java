/*
 * On submit, loads the bill fields and role fields needed for checking and registers
 * BalanceadjustmentSubmitValidator. It then copies the "new" reason and remark fields over the
 * original ones on the bill and its entry rows. Unlike the save plugin, there is no back-fill from
 * the original value. A blank companion field therefore overwrites existing text whether or not
 * the bill came from the database.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.ccm.common.helper.BillEntityHelper;

/**
 *
 * 描述: 提交时的操作插件
 *
 */
public class BalanceadjustmentSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> keys = e.getFieldKeys();
        // scheme, archiveid and dimensionvalue are fields the registered validator reads.
        keys.add("scheme");
        keys.add("archiveid");
        keys.add("dimensionvalue");
        keys.add("adjustreason");
        keys.add("adjustreasonnew");
        keys.add("remark");
        keys.add("remarknew");
        // Adds every key from BillEntityHelper's role and role-type lists, so entry values later
        // read by those keys are present.
        for(String key:BillEntityHelper.getAllRoleFields()) {
            keys.add(key);
        }
        for(String key:BillEntityHelper.getAllRoleTypeFields()) {
            keys.add(key);
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The validator is registered here; its errors are reported against the submitted bills.
        e.addValidator(new BalanceadjustmentSubmitValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String oldRemark = bill.getString("adjustreason");
            String newRemark = bill.getString("adjustreasonnew");
            // Example: adjustreason "A" with a blank adjustreasonnew becomes blank here, because
            // no copy from the original is made first.
            if (!StringUtils.equals(oldRemark, newRemark)) {
                bill.set("adjustreason", newRemark);
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                oldRemark = entry.getString("remark");
                newRemark = entry.getString("remarknew");

                // Entry rows use the same rule: remark takes remarknew whenever they differ.
                if (!StringUtils.equals(oldRemark, newRemark)) {
                    entry.set("remark", newRemark);
                }
            }
        }
    }

}
