/*
 * On submit of a temporary archive application, loads the scheme, customer, material, saleman,
 * status, date range, entry main-archive ID and remark fields. It then registers
 * TempArchiveApplySubmitValidator. In the transaction, the header's remarknew and each entry's
 * e_remarknew overwrite textfield and e_remark whenever they differ. There is no back-fill, so a
 * blank companion clears the original text.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 *
 * 描述: 提交时的操作插件
 *
 */
public class TempArchiveApplySubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Static and filled once at class load; this class reads only its values, as field keys to
     * load.
     */
    private static HashMap<String, String> baseMapping = new HashMap<String, String>();

    static {
        baseMapping.put("KEY_CUSTOMER", "customer");
        baseMapping.put("KEY_MATERIAL", "material");
        baseMapping.put("KEY_SALEMAN", "saleman");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> keys = e.getFieldKeys();
        keys.add("scheme");
        // HashMap order does not matter here because the values are only appended to the key list.
        for (String fieldKey : baseMapping.values()) {
            keys.add(fieldKey);
        }
        keys.add("billstatus");
        keys.add("begindate");
        keys.add("enddate");
        // The entry-level field is given with its entry-entity prefix,
        // temparchiveentry.mainarchiveid.
        keys.add("temparchiveentry.mainarchiveid");
        keys.add("textfield");
        keys.add("remarknew");
        keys.add("e_remark");
        keys.add("e_remarknew");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new TempArchiveApplySubmitValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String oldRemark = bill.getString("textfield");
            String newRemark = bill.getString("remarknew");
            // Example: textfield "X" with a blank remarknew becomes blank, since no copy from the
            // original is made first.
            if (!StringUtils.equals(oldRemark, newRemark)) {
                bill.set("textfield", newRemark);
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("temparchiveentry");
            for (DynamicObject entry : entries) {
                oldRemark = entry.getString("e_remark");
                newRemark = entry.getString("e_remarknew");

                // Entry rows follow the same rule: e_remark takes e_remarknew whenever they
                // differ.
                if (!StringUtils.equals(oldRemark, newRemark)) {
                    entry.set("e_remark", newRemark);
                }
            }
        }
    }

}
