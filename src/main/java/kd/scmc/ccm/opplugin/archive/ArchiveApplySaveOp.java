/*
 * On save, keeps each credit application's header remark and each entry's e_remark in step with
 * their remarknew fields, loading those four fields first.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * description: 授信申请保存事务处理操作插件
 */
public class ArchiveApplySaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("remark");
		fieldKeys.add("remarknew");
		
		fieldKeys.add("e_remark");
		fieldKeys.add("e_remarknew");
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] archiveApplys = e.getDataEntities();
		for(DynamicObject archiveApply : archiveApplys) {
			// Read once per bill and reused for its entry rows.
			boolean fromDatabase = archiveApply.getDataEntityState().getFromDatabase();
			
			String oldRemark = archiveApply.getString("remark");
			String newRemark = archiveApply.getString("remarknew");
			// Only for a bill not yet in the database: a filled remark seeds a blank remarknew. A
			// new bill with remark "a" and a blank remarknew ends with both "a"; a stored bill in
			// the same state has remark set to remarknew's value.
			if(StringUtils.isNotBlank(oldRemark)&&StringUtils.isBlank(newRemark)&&!fromDatabase) {
				archiveApply.set("remarknew", oldRemark);
				newRemark = oldRemark;
			}
			if(!StringUtils.equals(oldRemark, newRemark)) {
				archiveApply.set("remark", newRemark);
			}
			
			DynamicObjectCollection entries = archiveApply.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entries) {
				oldRemark = entry.getString("e_remark");
				newRemark = entry.getString("e_remarknew");
				// Applies the same rule to each row, using the bill's fromDatabase flag.
				if(StringUtils.isNotBlank(oldRemark)&&StringUtils.isBlank(newRemark)&&!fromDatabase) {
					entry.set("e_remarknew", oldRemark);
					newRemark = oldRemark;
				}
				if(!StringUtils.equals(oldRemark, newRemark)) {
					entry.set("e_remark", newRemark);
				}
			}
		
		}
	}
	
	
}
