package kd.scmc.ccm.business.archives;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 由业务单据生成信用档案
 */
public interface IArchiveGenerator {

	/**
	 * @param bills 来源单据
	 * @return 生成的 ccm_archive 记录（未保存）
	 */
	Collection<DynamicObject> generate(DynamicObject[] bills);
}
