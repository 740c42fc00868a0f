/*
 * Blocks deletion of journal detail rows whose credit archive is held by a running recalculation
 * or initialisation. preparePropertys asks for archiveid to be loaded, and validate compares each
 * row's archiveid with the set of held archive ids. Each blocked row gets its own error message,
 * so the other rows in the batch are still judged one by one.
 */
package kd.scmc.ccm.opplugin.journal;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ccm.business.service.recal.CreditReCalMutexManager;

/**
 * 流水明细删除校验器：信用档案正在重算或初始化时不允许删除
 */
public class JournalDeleteValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> selectors = new HashSet<>(16);
		selectors.add("archiveid");
		return selectors;
	}

	@Override
	public void validate() {
		// The held archive ids are read once for the whole batch.
		Set<Long> mutexArchiveIds = new CreditReCalMutexManager().getMutexArchiveIds();
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject journalDetail = dataEntity.getDataEntity();
			if (mutexArchiveIds.contains(journalDetail.getLong("archiveid"))) {
				String message = ResManager.loadKDString("正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。",
						"CCM-W-132437", "scmc-ccm");
				this.addErrorMessage(dataEntity, message);
			}
		}
	}
}
