/*
 * Submit step for credit applications. It loads the header, quota, date, remark and role fields
 * and registers the member-input, date-range and unique-dimension validators. Inside the
 * transaction it sets perpetual date ranges, fills in missing row ranges and copies remarknew into
 * remark. It prepares the same row ranges that the audit step later turns into archives, but it
 * creates no archives itself.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.Date;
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
import kd.scmc.ccm.common.util.DateUtils;

/**
 * description: 授信申请提交事务处理操作插件
 */
public class ArchiveApplySubmitOp extends AbstractOperationServicePlugIn{
	private FieldMapper checkTypeFieldMapper = new CheckTypeFieldTempImpl();
	private final static String KEY_SCHEME = "scheme";
	private final static String KEY_ENTRY = "entry";
	private final static String KEY_BEGINRANGE="beginrange";
	private final static String KEY_ENDRANGE="endrange";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		keys.add(KEY_SCHEME);
		for(String fieldKey : checkTypeFieldMapper.getFieldKeys()) {
			keys.add(fieldKey);
		}
		keys.add("begindate");
		keys.add("enddate");
		keys.add("grade");
		keys.add("applyyear");
		keys.add(KEY_BEGINRANGE);
		keys.add(KEY_ENDRANGE);
		
		keys.add("remark");
		keys.add("remarknew");
		
		keys.add("e_remark");
		keys.add("e_remarknew");
		
		// Loads every role field and its role type field.
		for(int i = 0 ; i < BillEntityHelper.ROLE_COUNT ; i++) {
			// The fields are named role0 up to role(ROLE_COUNT - 1), each paired with roletype of
			// the same index.
			keys.add("roletype" + i);
			keys.add("role" + i);
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ArchiveApplyMemberMustInputValidator());
		e.addValidator(new ArchiveDateRangeValidator());
		e.addValidator(new ArchiveUniqueDimensionValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		DynamicObject[] archiveApplys = e.getDataEntities();
		for(DynamicObject archiveApply : archiveApplys) {
			
			DynamicObject scheme = archiveApply.getDynamicObject(KEY_SCHEME);
			String validity = scheme.getString("validity");
			// 有效期为永久，申请时间从当前时间起至100年后
			if("PERPETUAL".equals(validity)) {
				// Perpetual schemes get a header range from now to 100 years on, replacing the
				// dates already on the header.
				archiveApply.set("begindate", new Date());
				archiveApply.set("enddate", DateUtils.getYearsLaterDate(new Date(), 100));
			}
			
			String oldRemark = archiveApply.getString("remark");
			String newRemark = archiveApply.getString("remarknew");
			// Unlike the save step, there is no seeding from the old remark: remark simply takes
			// remarknew's value whenever they differ.
			if(!StringUtils.equals(oldRemark, newRemark)) {
				archiveApply.set("remark", newRemark);
			}
			
			DynamicObjectCollection entries = archiveApply.getDynamicObjectCollection(KEY_ENTRY);
			for(DynamicObject entry : entries) {
				Date begin = entry.getDate(KEY_BEGINRANGE);
				Date end = entry.getDate(KEY_ENDRANGE);
				
				// If either bound is missing, both are replaced from the header, so each row holds
				// a full range whenever the header has one.
				if(begin == null || end == null) {
					entry.set(KEY_BEGINRANGE, archiveApply.getDate("begindate"));
					entry.set(KEY_ENDRANGE, archiveApply.getDate("enddate"));
				}
				
				oldRemark = entry.getString("e_remark");
				newRemark = entry.getString("e_remarknew");
				// Applies the same remark rule to each entry row.
				if(!StringUtils.equals(oldRemark, newRemark)) {
					entry.set("e_remark", newRemark);
				}
				
			}
		}
	}
	
}
