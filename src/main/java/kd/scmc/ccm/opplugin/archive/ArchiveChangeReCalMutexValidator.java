/*
 * Rejects change bills whose entries point at a credit archive that a credit recalculation or
 * initialization run currently holds. validate fetches the set of held archive ids once from
 * CreditReCalMutexManager. It then checks the archiveid of each schemeentry row of each bill
 * against that set.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ccm.business.service.recal.CreditReCalMutexManager;

/**
 * 信用档案变更单与信用重算批次互斥操作校验类
 */
public class ArchiveChangeReCalMutexValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = new HashSet<>(16);
        selectors.add("archiveid");
        return selectors;
    }

    @Override
    public void validate() {
        // Fetched once per validate call and shared by all bills in the batch.
        Set<Long> mutexArchiveIds = new CreditReCalMutexManager().getMutexArchiveIds();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("schemeentry");
            for (DynamicObject entry : entries) {
                if (mutexArchiveIds.contains(entry.getLong("archiveid"))) {
                    String message = ResManager.loadKDString(
                            "正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。", "CCM-W-132437", "scmc-ccm");
                    this.addErrorMessage(dataEntity, message);
                    // One error per bill is enough, so the scan of that bill stops at the first
                    // held archive.
                    break;
                }
            }
        }
    }
}
