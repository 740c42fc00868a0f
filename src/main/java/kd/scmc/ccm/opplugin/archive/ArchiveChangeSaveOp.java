/*
 * Prepares and normalizes credit archive change bills when they are saved. onPreparePropertys
 * loads the before and after values of each quota, the date ranges, the change reasons, the
 * check-type fields and the role fields. onAddValidators registers the content check and the
 * in-bill uniqueness check. Inside the save transaction, beginOperationTransaction makes the
 * change reason (remark) follow its new value (remarknew) on the header and on every schemeentry
 * row.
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
 * 信用档案变更单保存操作插件
 */
public class ArchiveChangeSaveOp extends AbstractOperationServicePlugIn {
	/**
	 * Its field keys add the quota field of each check type to the loaded properties.
	 */
	private FieldMapper checkTypeFieldMapper = new CheckTypeFieldTempImpl();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> key = e.getFieldKeys();
		key.add("scheme.dimension");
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
		// The role and role-type fields are numbered from 0.
		for (int i = 0; i < BillEntityHelper.ROLE_COUNT; i++) {
			key.add("roletype" + i);
			key.add("role" + i);
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 添加校验器
		e.addValidator(new ArchiveChangeValidator());
		e.addValidator(new ArchiveChangeUniqueDimensionBillValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 在保存事务中变更调整原因为空时，将变更调整原因(新值)赋值为变更调整原因
		DynamicObject[] archiveChanges = e.getDataEntities();
		for (DynamicObject archiveChange : archiveChanges) {
			// Used for the header and for its entries below: only a bill not yet loaded from the
			// database gets remarknew filled from remark.
			boolean fromDatabase = archiveChange.getDataEntityState().getFromDatabase();
			String remark = archiveChange.getString("remark");
			String remarknew = archiveChange.getString("remarknew");
			// Example: a new bill with remark "A" and a blank remarknew gets remarknew "A", after
			// which both match and remark stays. A bill already saved with remark "A" and a blank
			// remarknew skips this step, and below its remark is replaced by the blank value.
			if (StringUtils.isNotBlank(remark) && StringUtils.isBlank(remarknew) && !fromDatabase) {
				archiveChange.set("remarknew", remark);
				remarknew = remark;
			}
			// After the step above, any remaining difference is settled in favour of remarknew.
			if (!StringUtils.equals(remark, remarknew)) {
				// 将变更调整原因更新为变更调整原因(新值)

				archiveChange.set("remark", remarknew);
			}
			// 分录处理
			DynamicObjectCollection entries = archiveChange.getDynamicObjectCollection("schemeentry");
			for (DynamicObject entry : entries) {
				remark = entry.getString("e_remark");
				remarknew = entry.getString("e_remarknew");
				// Same rule as the header, on e_remark and e_remarknew, using the bill's
				// fromDatabase flag rather than any state of the entry itself.
				if (StringUtils.isNotBlank(remark) && StringUtils.isBlank(remarknew) && !fromDatabase) {
					entry.set("e_remarknew", remark);
					remarknew = remark;
				}
				if (!StringUtils.equals(remark, remarknew)) {
					// 将变更调整原因更新为变更调整原因(新值)
					entry.set("e_remark", remarknew);
				}
			}
		}
	}
}
