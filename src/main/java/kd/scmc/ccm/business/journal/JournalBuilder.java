/*
 * Contract for turning source bills into JournalGroup objects from this package, one per bill.
 */
package kd.scmc.ccm.business.journal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 由业务单据构建流水
 */
public interface JournalBuilder {

	List<JournalGroup> buildJournals(List<DynamicObject> bills);
}
