/*
 * Rejects a credit scheme whose org entry lists the same organisation more than once. It tracks
 * primary keys already seen in that scheme and adds an error, with the organisation number, for
 * each repeat.
 */
package kd.scmc.ccm.opplugin.scheme;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CreditSchemeOrgValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity data : datas) {
            DynamicObject creditScheme = data.getDataEntity();

            // 检查组织是否重复
            Set<Long> orgIds = new HashSet<>();
            DynamicObjectCollection orgEntry = creditScheme.getDynamicObjectCollection("orgentry");
            if (orgEntry != null) {
                for (DynamicObject entry : orgEntry) {
                    DynamicObject org = entry.getDynamicObject("org");
                    // Entry rows without an organisation are ignored.
                    if (org != null) {
                        // Every repeat after the first adds its own error; for example, orgs A, B,
                        // A give one error and A, A, A give two.
                        if (orgIds.contains(org.getPkValue())) {
                            String errorMsg = String.format(
                                    ResManager.loadKDString("组织（编码：%s）在额度共享范围中存在重复，请修改。",
                                            "CreditSchemeOrgValidator_0", "scmc-ccm-opplugin", new Object[0]),
                                    org.getString("number"));
                            addErrorMessage(data, errorMsg);
                        } else {
                            orgIds.add((Long) org.getPkValue());
                        }
                    }
                }
            }
        }
    }
}
