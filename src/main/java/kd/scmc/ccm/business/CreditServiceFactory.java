/*
 * Static factory for an archive loader and a scheme service. The scheme service is a lambda that
 * reads a ccm_creditscheme record through the platform's cache and wraps it in the pojo
 * CreditScheme.
 */
package kd.scmc.ccm.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.service.archive.loader.ArchiveLoaderImpl;
import kd.scmc.ccm.business.service.archive.loader.IArchiveLoader;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;

/**
 * 信用服务工厂
 */
public class CreditServiceFactory {

	private CreditServiceFactory() {
	}

	/**
	 * Every quota type loads its archives the same way.
	 */
	public static IArchiveLoader doCreateArchiveLoader(String quotaType) {
		// The quota type argument is not consulted, and each call returns a new loader.
		return new ArchiveLoaderImpl();
	}

	/**
	 * 信控方案服务：按id读取方案，不存在时为 null
	 */
	public static ICreditSchemeService doCreateEffectiveCreditScheme(Object param) {
		return schemeId -> {
			DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "ccm_creditscheme");
			// A missing record yields null rather than a scheme, so callers must test the result.
			return scheme == null ? null : new CreditScheme(scheme);
		};
	}
}
