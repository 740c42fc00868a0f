/*
 * Rejects a bill when any of its entry rows points to a credit archive in the set of locked
 * archive IDs returned by CreditReCalMutexManager. The set is read once per validation run, and a
 * bill gets at most one error however many of its rows match.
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
 *
 * 描述: 信用重算互斥校验器
 *
 */
public class BalanceAdjustReCalMutexValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Only archiveid is requested, so the entry rows' archive ID is present when validate
		// reads it.
		Set<String> selectors = new HashSet<>(16);
		selectors.add("archiveid");
		return selectors;
	}

	@Override
	public void validate() {

		// 锁定的信用档案ID集合
		Set<Long> mutexArchiveIds = new CreditReCalMutexManager().getMutexArchiveIds();

		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {

			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");

			for (DynamicObject entry : entries) {

				// The long from getLong is boxed to Long for the lookup, so it matches IDs stored
				// in the Long set.
				if (mutexArchiveIds.contains(entry.getLong("archiveid"))) {

					// 正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。
					String message = ResManager.loadKDString("正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。",
							"CCM-W-132437", "scmc-ccm", new Object[0]);

					this.addErrorMessage(dataEntity, message);
					// Stops at the first locked row, so a bill with several locked archives still
					// gets a single message.
					break;
				}
			}
		}


	}

}
