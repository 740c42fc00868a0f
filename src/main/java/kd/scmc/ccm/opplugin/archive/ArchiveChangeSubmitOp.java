/*
 * Normalizes credit archive change bills on submit. onPreparePropertys loads the same quota, date,
 * reason, check-type and role fields as the save step, except scheme.dimension. onAddValidators
 * registers the in-bill uniqueness check, followed by the check against existing archives. In the
 * transaction, beginOperationTransaction copies the new change reason over the old one on the
 * header and on each schemeentry row wherever the two differ.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.ccm.business.setting.CheckTypeFieldTempImpl;
import kd.scmc.ccm.business.setting.FieldMapper;
import kd.scmc.ccm.common.helper.BillEntityHelper;

/**
 * 信用档案变更单提交操作插件
 */
public class ArchiveChangeSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * Its field keys add the quota field of each check type to the loaded properties.
	 */
	private FieldMapper checkTypeFieldMapper = new CheckTypeFieldTempImpl();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> key = e.getFieldKeys();
		key.add("archiveid");
		key.add("before_amount");
		key.add("quota_amount");
		key.add("before_days");
		key.add("quota_days");
		key.add("before_qty");
		key.add("quota_qty");
		key.add("before_overdueamt");
		key.add("quota_overdueamt");
		key.add("begindatebefore");
		key.add("enddatebefore");
		key.add("begindate");
		key.add("enddate");
		// 变更调整理由相关字段
		key.add("remark");
		key.add("remarknew");
		key.add("e_remark");
		key.add("e_remarknew");
		for (String fieldKey : checkTypeFieldMapper.getFieldKeys()) {
			key.add(fieldKey);
		}
		// The role and role-type fields are numbered from 0, the same as in the save step.
		for (int i = 0; i < BillEntityHelper.ROLE_COUNT; i++) {
			key.add("roletype" + i);
			key.add("role" + i);
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ArchiveChangeUniqueDimensionBillValidator());
		e.addValidator(new ArchiveChangeUniqueDimensionArchiveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 变更调整原因与其新值不一致时，以新值更新变更调整原因
		DynamicObject[] archiveChanges = e.getDataEntities();
		for (DynamicObject archiveChange : archiveChanges) {
			String remark = archiveChange.getString("remark");
			String remarknew = archiveChange.getString("remarknew");
			// Unlike the save step, remarknew is never filled from remark first. Example: remark
			// "A" with a blank remarknew leaves remark blank.
			if (!StringUtils.equals(remark, remarknew)) {
				// 将变更调整原因更新为变更调整原因(新值)

				archiveChange.set("remark", remarknew);
			}
			// 分录处理
			DynamicObjectCollection entries = archiveChange.getDynamicObjectCollection("schemeentry");
			for (DynamicObject entry : entries) {
				remark = entry.getString("e_remark");
				remarknew = entry.getString("e_remarknew");
				// Same rule per entry row, applied to e_remark and e_remarknew.
				if (!StringUtils.equals(remark, remarknew)) {
					// 将变更调整原因更新为变更调整原因(新值)
					entry.set("e_remark", remarknew);
				}
			}
		}
	}

}
