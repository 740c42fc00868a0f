/*
 * Audit step for credit applications. It loads the header, quota, date, archiveid and role fields
 * and registers the date-range and unique-dimension validators. Inside the transaction it fills in
 * missing dates, then builds archives through ApplytoArchiveGenerator and saves them in one batch.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.ccm.business.archives.IArchiveGenerator;
import kd.scmc.ccm.business.setting.CheckTypeFieldTempImpl;
import kd.scmc.ccm.business.setting.FieldMapper;
import kd.scmc.ccm.common.helper.BillEntityHelper;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * description: 授信申请审核事务处理操作插件
 */
public class ArchiveApplyAuditOp extends AbstractOperationServicePlugIn {
	private FieldMapper checkTypeFieldMapper = new CheckTypeFieldTempImpl();
	private OrmFacade ormFacade = new OrmFacade();
	private final static String KEY_SCHEME = "scheme";
	private final static String KEY_ENTRY = "entry";
	private final static String KEY_BEGINRANGE="beginrange";
	private final static String KEY_ENDRANGE="endrange";
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ArchiveDateRangeValidator());
		e.addValidator(new ArchiveUniqueDimensionValidator());
	}



	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The generator reads the quota field for the check type, the role values and the row
		// ranges, so all of them must be loaded here.
		List<String> keys = e.getFieldKeys();
		keys.add(KEY_SCHEME);
		for(String fieldKey : checkTypeFieldMapper.getFieldKeys()) {
			keys.add(fieldKey);
		}
		keys.add("begindate");
		keys.add("enddate");
		keys.add("archiveid");
		keys.add("grade");
		keys.add("applyyear");
		keys.add(KEY_BEGINRANGE);
		keys.add(KEY_ENDRANGE);
		for(String roleField : BillEntityHelper.getAllRoleFields()) {
			keys.add(roleField);
		}
		for(String roleType : BillEntityHelper.getAllRoleTypeFields()) {
			keys.add(roleType);
		}
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);	
		DynamicObject[] archiveApplys = e.getDataEntities();
		for(DynamicObject archiveApply : archiveApplys) {
			
			DynamicObject scheme = archiveApply.getDynamicObject("scheme");
			String validity = scheme.getString("validity");
			// 有效期为永久，申请时间从当前时间起至100年后
			if("PERPETUAL".equals(validity)) {
				// Perpetual schemes get a header range from now to 100 years on, which rows
				// without their own range then inherit.
				archiveApply.set("begindate", new Date());
				archiveApply.set("enddate", DateUtils.getYearsLaterDate(new Date(), 100));
			}
			
			DynamicObjectCollection entries = archiveApply.getDynamicObjectCollection(KEY_ENTRY);
			for (DynamicObject entry : entries) {
				Date begin = entry.getDate(KEY_BEGINRANGE);
				Date end = entry.getDate(KEY_ENDRANGE);
				// If either bound is missing, both are replaced from the header, even when one of
				// them was set.
				if (begin == null || end == null) {
					entry.set(KEY_BEGINRANGE, archiveApply.getDate("begindate"));
					entry.set(KEY_ENDRANGE, archiveApply.getDate("enddate"));
				}
			}
		}
		
		// Runs after the date filling because the generator reads beginrange and endrange from
		// each row.
		IArchiveGenerator generator = new ApplytoArchiveGenerator();
		Collection<DynamicObject> archives = generator.generate(archiveApplys);
		// Skips the save when no archives were built, for example when every bill has no entry
		// rows.
		if(!archives.isEmpty()) {
			this.ormFacade.save(archives);
		}
	}
	
	
}
