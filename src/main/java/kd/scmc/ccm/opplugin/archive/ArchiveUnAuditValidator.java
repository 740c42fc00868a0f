/*
 * Blocks un-auditing of credit archive application bills whose archives are already in use. The
 * validate method gathers the archive ids from the entry rows of every bill in the batch into one
 * set. It then hands that set to three checks in turn: credit journals, temporary credit archive
 * applications and credit archive change applications. Each check runs one query for the whole
 * batch and collects the archive ids it found. It then walks each bill's rows and adds its message
 * to the bill at the first row whose archive id was found, so a bill can collect up to three
 * messages, one per check.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 信用档案申请反审核校验器
 */
public class ArchiveUnAuditValidator extends AbstractValidator {

	/**
	 * Shared by the three checks to run their batch queries and loads.
	 */
	private OrmFacade ormFacade = new OrmFacade();

	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.getDataEntities();
		// A set, so an archive id repeated across rows or bills is queried once; the capacity is
		// sized by bill count only as a starting hint.
		Set<Long> archiveApplyByArchiveIds = new HashSet<>(datas.length);
		for (ExtendedDataEntity data : datas) {
			DynamicObject archiveApply = data.getDataEntity();
			DynamicObjectCollection rows = archiveApply.getDynamicObjectCollection("entry");
			for (DynamicObject row : rows) {
				archiveApplyByArchiveIds.add(row.getLong("archiveid"));
			}
		}
		//校验是否存在信用流水
		this.existJournalValidate(datas, archiveApplyByArchiveIds);
		//校验是否存在临时信用档案申请单
		this.existTempArchiveValidate(datas, archiveApplyByArchiveIds);
		//校验是否存在信用档案变更申请单
		this.existArchiveChangeValidate(datas, archiveApplyByArchiveIds);

	}

	/**
	 * 是否存在信用流水校验
	 * 
	 * @param datas
	 * @param archiveApplyByArchiveIds
	 */
	private void existJournalValidate(ExtendedDataEntity[] datas, Set<Long> archiveApplyByArchiveIds) {
		String msg = ResManager.loadKDString("存在信用流水，无法反审核。", "ArchiveUnAuditValidator_0", "scmc-ccm-opplugin");

		// One filter on all collected archive ids, so each check costs a single query for the
		// whole batch rather than one per bill.
		QFilter[] filters = new QFilter[] { new QFilter("archiveid", "in", archiveApplyByArchiveIds) };
		// The app parameter decides which journal table is queried: ccm_journaldetail under the
		// new credit control, ccm_journal otherwise; the matching after the query is the same in
		// both branches.
		if (CcmAppParamHelper.useNewCreditCtl()) {
			DynamicObjectCollection journals = ormFacade.query("ccm_journaldetail", "archiveid", filters);
			Set<Long> journalByArchiveIds = new HashSet<>();
			for (DynamicObject journal : journals) {
				journalByArchiveIds.add(journal.getLong("archiveid"));
			}
			for (ExtendedDataEntity data : datas) {
				DynamicObject archiveApply = data.getDataEntity();
				DynamicObjectCollection rows = archiveApply.getDynamicObjectCollection("entry");
				for (DynamicObject row : rows) {
					// The break stops at the first matching row, so a bill gets this message once
					// however many of its rows have journals.
					if (journalByArchiveIds.contains(row.getLong("archiveid"))) {
						this.addErrorMessage(data, msg);
						break;
					}
				}
			}

		} else {
			DynamicObjectCollection journals = ormFacade.query("ccm_journal", "archiveid", filters);
			Set<Long> journalByArchiveIds = new HashSet<>();
			for (DynamicObject journal : journals) {
				journalByArchiveIds.add(journal.getLong("archiveid"));
			}
			for (ExtendedDataEntity data : datas) {
				DynamicObject archiveApply = data.getDataEntity();
				DynamicObjectCollection rows = archiveApply.getDynamicObjectCollection("entry");
				for (DynamicObject row : rows) {
					if (journalByArchiveIds.contains(row.getLong("archiveid"))) {
						this.addErrorMessage(data, msg);
						break;
					}
				}
			}
		}
	}

	/**
	 * 是否被临时信用档案申请单引用校验
	 *
	 * @param datas
	 */
	private void existTempArchiveValidate(ExtendedDataEntity[] datas, Set<Long> archiveApplyByArchiveIds) {
		String msg = ResManager.loadKDString("存在临时信用档案申请单，无法反审核。", "ArchiveUnAuditValidator_1", "scmc-ccm-opplugin");

		// The filter matches temp archive bills where any temparchiveentry row points at one of
		// the batch's archive ids, and only the mainarchiveid field is loaded.
		DynamicObject[] tempArchives = ormFacade.load("ccm_temp_archive", "temparchiveentry.mainarchiveid",
				new QFilter[] { new QFilter("temparchiveentry.mainarchiveid", "in", archiveApplyByArchiveIds) });

		// Nothing references these archives, so no bill needs this message.
		if (ObjectUtils.isEmpty(tempArchives))
			return;
		// Rows of the loaded temp archives that point at archives outside this batch are collected
		// too; they never match, because the lookup below uses each bill's own archive ids.
		List<Long> tempArchiveByArchiveIds = new LinkedList<>();
		for (DynamicObject tempArchive : tempArchives) {
			DynamicObjectCollection temparchiveRows = tempArchive.getDynamicObjectCollection("temparchiveentry");
			for (DynamicObject temparchiveRow : temparchiveRows) {
				tempArchiveByArchiveIds.add(temparchiveRow.getLong("mainarchiveid"));
			}
		}

		for (ExtendedDataEntity data : datas) {
			DynamicObject archiveApply = data.getDataEntity();
			DynamicObjectCollection archiveApplyRows = archiveApply.getDynamicObjectCollection("entry");
			for (DynamicObject archiveApplyRow : archiveApplyRows) {
				// As in the journal check, one message per bill, at the first matching row.
				if (tempArchiveByArchiveIds.contains(archiveApplyRow.getLong("archiveid"))) {
					this.addErrorMessage(data, msg);
					break;
				}
			}
		}
	}

	/**
	 * 是否被信用档案变更申请单引用校验
	 *
	 * @param datas
	 */
	private void existArchiveChangeValidate(ExtendedDataEntity[] datas, Set<Long> archiveApplyByArchiveIds) {
		String msg = ResManager.loadKDString("存在信用档案变更申请单，无法反审核。", "ArchiveUnAuditValidator_2", "scmc-ccm-opplugin");

		// Same pattern as the temp archive check, but the reference lives in the schemeentry rows
		// of change applications.
		DynamicObject[] archiveChanges = ormFacade.load("ccm_archive_change", "schemeentry.archiveid",
				new QFilter[] { new QFilter("schemeentry.archiveid", "in", archiveApplyByArchiveIds) });

		if (ObjectUtils.isEmpty(archiveChanges))
			return;

		List<Long> archiveChangeByArchiveIds = new LinkedList<>();
		for (DynamicObject archiveChange : archiveChanges) {
			DynamicObjectCollection archiveChangeRows = archiveChange.getDynamicObjectCollection("schemeentry");
			for (DynamicObject archiveChangeRow : archiveChangeRows) {
				archiveChangeByArchiveIds.add(archiveChangeRow.getLong("archiveid"));
			}
		}
		for (ExtendedDataEntity data : datas) {
			DynamicObject archiveApply = data.getDataEntity();
			DynamicObjectCollection archiveApplyRows = archiveApply.getDynamicObjectCollection("entry");
			for (DynamicObject archiveApplyRow : archiveApplyRows) {
				if (archiveChangeByArchiveIds.contains(archiveApplyRow.getLong("archiveid"))) {
					this.addErrorMessage(data, msg);
					break;
				}
			}
		}
	}

}
