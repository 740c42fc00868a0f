/*
 * Refuses disabling or unauditing credit schemes that own archives currently held by the
 * recalculation mutex. It collects the scheme ids in the batch and gets the locked archive ids
 * from the mutex manager. It then queries archives that belong to those schemes and are locked,
 * and adds the same error to each scheme owning one.
 */
package kd.scmc.ccm.opplugin.scheme;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.service.recal.CreditReCalMutexManager;

public class CreditSchemeReCalMutexValidator extends AbstractValidator {
    /**
     * Built once per validator in the constructor; validate reads the locked archive ids from it
     * on each call.
     */
    private CreditReCalMutexManager mutexManager;

    public CreditSchemeReCalMutexValidator() {
        mutexManager = new CreditReCalMutexManager();
    }

    @Override
    public void validate() {
        Set<Long> schemeIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject scheme = dataEntity.getDataEntity();
            schemeIds.add(scheme.getLong("id"));
        }

        Set<Long> mutexArchiveIds = mutexManager.getMutexArchiveIds();
        // With no locked archives the query is skipped and every scheme in the batch passes.
        if (!mutexArchiveIds.isEmpty()) {
            // 找出实际重算冲突的档案所属的信控方案id
            QFilter archiveFilter = new QFilter("scheme", "in", schemeIds)
                    .and("id", "in", mutexArchiveIds);
            DynamicObjectCollection mutexArchives = QueryServiceHelper
                    .query("ccm_archive", "scheme", archiveFilter.toArray());
            Set<Long> mutexSchemeIds = mutexArchives.stream().map(archive -> archive.getLong("scheme"))
                    .collect(Collectors.toSet());
            if (!mutexSchemeIds.isEmpty()) {
                String message = ResManager.loadKDString(
                        "信控方案存在正在重算/初始化的信用档案，不允许反审核或禁用，请稍后再试。",
                        "CCM-W-305458", "scmc-ccm", new Object[0]);
                // Only schemes owning a locked archive get the error; the rest of the batch still
                // passes.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    if (mutexSchemeIds.contains(dataEntity.getDataEntity().getLong("id"))) {
                        addErrorMessage(dataEntity, message);
                    }
                }
            }
        }
    }
}
