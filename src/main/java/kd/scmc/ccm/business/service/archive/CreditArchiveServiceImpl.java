/*
 * Adds a static factory to ArchiveService; doCreate returns a new instance on every call, so
 * callers never share one.
 */
package kd.scmc.ccm.business.service.archive;

import kd.scmc.ccm.business.archives.ArchiveService;

/**
 * 信用档案服务：updateBalance serves the new journal groups and archive collections as well.
 */
public class CreditArchiveServiceImpl extends ArchiveService {

	public static CreditArchiveServiceImpl doCreate() {
		return new CreditArchiveServiceImpl();
	}
}
