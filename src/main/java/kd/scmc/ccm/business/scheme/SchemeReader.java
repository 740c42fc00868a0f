/*
 * Loads a scheme record through the ORM facade's cached lookup and wraps it.
 */
package kd.scmc.ccm.business.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 信控方案读取
 */
public class SchemeReader {

	/**
	 * One facade per reader; CreditServiceFacade makes a new reader for every scheme read.
	 */
	private OrmFacade ormFacade = new OrmFacade();

	/**
	 * @return 方案，不存在时为 null
	 */
	public CreditScheme getScheme(long schemeId) {
		DynamicObject schemeRecord = ormFacade.loadSingleFromCache(schemeId, "ccm_creditscheme");
		return schemeRecord == null ? null : new CreditScheme(schemeRecord);
	}
}
