/*
 * On save, brings each adjustment bill's reason and each entry's remark in line with their "new"
 * companion fields before the transaction writes them. The companion field is taken as the value
 * to keep. A bill not loaded from the database first has its blank companion filled from the
 * original text. Then the original field is overwritten with the companion value whenever the two
 * differ.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 *
 * 描述: 额度调整单(单据)保存
 *
 */
public class BalanceAdjustmentSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These four fields are read and written in beginOperationTransaction, so they must be
        // loaded here.
        List<String> keys = e.getFieldKeys();
        keys.add("adjustreason");
        keys.add("adjustreasonnew");
        keys.add("remark");
        keys.add("remarknew");
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // The bill's flag also governs its entries, so all rows of a new bill get the
            // back-fill and no row of a stored bill does.
            boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
            String oldRemark = bill.getString("adjustreason");
            String newRemark = bill.getString("adjustreasonnew");
            // Example: a new bill with adjustreason "A" and a blank adjustreasonnew keeps "A" in
            // both fields. On a stored bill the same input has "A" replaced by the blank
            // companion.
            if ((StringUtils.isNotBlank(oldRemark))
                    && (StringUtils.isBlank(newRemark)) && (!fromDatabase)) {
                bill.set("adjustreasonnew", oldRemark);
                newRemark = oldRemark;
            }
            // After a back-fill the two values are equal, so this only fires when the companion
            // was edited or, for stored bills, left blank.
            if (!StringUtils.equals(oldRemark, newRemark)) {
                bill.set("adjustreason", newRemark);
            }
            // Each entry row follows the same two steps with remark and remarknew.
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                oldRemark = entry.getString("remark");
                newRemark = entry.getString("remarknew");
                if ((StringUtils.isNotBlank(oldRemark))
                        && (StringUtils.isBlank(newRemark)) && (!fromDatabase)) {
                    entry.set("remarknew", oldRemark);
                    newRemark = oldRemark;
                }
                if (!StringUtils.equals(oldRemark, newRemark)) {
                    entry.set("remark", newRemark);
                }
            }
        }
    }
}
