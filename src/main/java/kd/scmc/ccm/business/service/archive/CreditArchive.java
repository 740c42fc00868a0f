/*
 * Wraps a list of archive records in a credit archive through the parent class of the same simple
 * name; its constructor serves as a record-to-archive factory.
 */
package kd.scmc.ccm.business.service.archive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信用档案
 */
public class CreditArchive extends kd.scmc.ccm.business.archives.CreditArchive {

	public CreditArchive(List<DynamicObject> archiveRecords) {
		super(archiveRecords);
	}
}
