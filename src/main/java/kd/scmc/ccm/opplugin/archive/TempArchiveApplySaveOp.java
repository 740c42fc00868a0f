/*
 * On save, applies the companion-field rule to the temporary archive application. The header text
 * sits in textfield with remarknew as its companion, and each temparchiveentry row's e_remark has
 * e_remarknew as its companion. For a bill not loaded from the database, a blank companion is
 * first filled from non-blank original text. Then the original is overwritten with the companion
 * whenever they differ. On a stored bill, a blank companion therefore clears the original.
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
 * 描述: 保存时的操作插件
 *
 */
public class TempArchiveApplySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These four fields are read and written in beginOperationTransaction, so they must be
        // loaded here.
        List<String> keys = e.getFieldKeys();
        keys.add("textfield");
        keys.add("remarknew");
        keys.add("e_remark");
        keys.add("e_remarknew");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // The bill-level flag also decides the back-fill for every entry row.
            boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
            String oldRemark = bill.getString("textfield");
            String newRemark = bill.getString("remarknew");
            // Example: a new bill with textfield "X" and blank remarknew ends with "X" in both
            // fields, but a stored bill with the same values ends with textfield blank.
            if ((StringUtils.isNotBlank(oldRemark))
                    && (StringUtils.isBlank(newRemark)) && (!fromDatabase)) {
                bill.set("remarknew", oldRemark);
                newRemark = oldRemark;
            }
            if (!StringUtils.equals(oldRemark, newRemark)) {
                bill.set("textfield", newRemark);
            }
            // Rows of temparchiveentry get the same two steps with e_remark and e_remarknew.
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("temparchiveentry");
            for (DynamicObject entry : entries) {
                oldRemark = entry.getString("e_remark");
                newRemark = entry.getString("e_remarknew");
                if ((StringUtils.isNotBlank(oldRemark))
                        && (StringUtils.isBlank(newRemark)) && (!fromDatabase)) {
                    entry.set("e_remarknew", oldRemark);
                    newRemark = oldRemark;
                }
                if (!StringUtils.equals(oldRemark, newRemark)) {
                    entry.set("e_remark", newRemark);
                }
            }
        }
    }
}
