/*
 * Blocks an operation on a credit application while any entry row's archiveid is among the mutex
 * archive ids that CreditReCalMutexManager reports.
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
 * description: 授信申请重算互斥校验器
 */
public class ArchiveApplyReCalMutexValidator extends AbstractValidator{

	@Override
	public Set<String> preparePropertys() {
		Set<String> selectors = new HashSet<>(16);
		selectors.add("archiveid");
		return selectors;
	}

	@Override
	public void validate() {
		// The ids are read once and then checked for every bill.
		Set<Long> mutexArchiveIds = new CreditReCalMutexManager().getMutexArchiveIds();
		for(ExtendedDataEntity dataEntity : getDataEntities()){
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entries) {
				if(mutexArchiveIds.contains(entry.getLong("archiveid"))) {
					String message = ResManager.loadKDString("正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。", "CCM-W-132437",
							"scmc-ccm");
					addErrorMessage(dataEntity, message);
					// Stops at the first matching row, so each bill gets at most one error.
					break;
				}
			}
		}
	}

	
}
