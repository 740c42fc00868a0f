/*
 * Blocks credit updates on archives that are being recalculated or initialised. getMutexArchiveIds
 * reads every archive id in ccm_recalmutex, and checkMutex compares a list of archives against
 * that set and throws a business exception on the first match.
 */
package kd.scmc.ccm.business.service.recal;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.archives.CreditArchive;

/**
 * 信用重算互斥：正在重算或初始化的信用档案记录在 ccm_recalmutex 中。
 */
public class CreditReCalMutexManager {

	/**
	 * 正在重算或初始化的信用档案id
	 */
	public Set<Long> getMutexArchiveIds() {
		// The filter array is empty, so the query is not narrowed by any condition, and the set is
		// rebuilt on every call with nothing cached.
		DynamicObjectCollection mutexes = QueryServiceHelper.query("ccm_recalmutex", "archiveid", new QFilter[0]);
		Set<Long> archiveIds = new HashSet<>(mutexes.size());
		for (DynamicObject mutex : mutexes) {
			archiveIds.add(mutex.getLong("archiveid"));
		}
		return archiveIds;
	}

	/**
	 * 任一档案正在重算或初始化时抛出异常
	 */
	public void checkMutex(List<? extends CreditArchive> archives) {
		// An empty list returns before any query is made, so it never fails.
		if (archives.isEmpty()) {
			return;
		}
		Set<Long> mutexArchiveIds = getMutexArchiveIds();
		for (CreditArchive archive : archives) {
			if (mutexArchiveIds.contains(archive.getId())) {
				// Stops at the first archive found; the check reflects the table as it was at the
				// moment of the query.
				throw new KDBizException(ResManager.loadKDString("正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。",
						"CCM-W-132437", "scmc-ccm"));
			}
		}
	}
}
