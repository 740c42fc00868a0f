/*
 * Declares a single step: turning a list of business bills into journal groups.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

/**
 * 由业务单据构建流水明细
 */
public interface JournalBuilder {

	List<JournalGroup> buildJournals(List<DynamicObject> bills);
}
