/*
 * Reverses an audit by deleting the archives it produced, as long as their quota has not been
 * drawn on. It gathers archiveid from every entry row and queries those ccm_archive records for
 * quota and balance. It then deletes, in one batch, those where the two are equal; archives with a
 * different balance stay. The unaudit and recalculation-mutex validators run first.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.business.setting.CheckTypeFieldTempImpl;
import kd.scmc.ccm.business.setting.FieldMapper;
import kd.scmc.ccm.common.helper.BillEntityHelper;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * description: 授信申请反审核事务处理操作插件
 */
public class ArchiveApplyUnAuditOp extends AbstractOperationServicePlugIn{
	private FieldMapper checkTypeFieldMapper = new CheckTypeFieldTempImpl();
	private OrmFacade ormFacade = new OrmFacade();
	private final static String KEY_SCHEME = "scheme";
	private final static String KEY_ENTRY = "entry";
	private final static String KEY_ARCHIVE = "ccm_archive";
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ArchiveUnAuditValidator());
		e.addValidator(new ArchiveApplyReCalMutexValidator());
	}
	
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		keys.add(KEY_SCHEME);
		for(String fieldKey : checkTypeFieldMapper.getFieldKeys()) {
			keys.add(fieldKey);
		}
		// archiveid is the link that ApplytoArchiveGenerator wrote onto each row during audit.
		keys.add("archiveid");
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
		// The batch delete below needs the archive entity type.
		MainEntityType dt = EntityMetadataCache.getDataEntityType(KEY_ARCHIVE);
		List<Long> archiveIds = new LinkedList<>();
		DynamicObject[] entities = e.getDataEntities();
		for(DynamicObject entity : entities) {
			DynamicObjectCollection entry = entity.getDynamicObjectCollection(KEY_ENTRY);
			for(DynamicObject row : entry) {
				archiveIds.add(row.getLong("archiveid"));
			}
		}
		DynamicObjectCollection  archives = this.ormFacade.query(KEY_ARCHIVE, "id,quota,balance", new QFilter[] {
				new QFilter("id", "in", archiveIds)});
		List<Long> deleteList = new LinkedList<>();
		// 额度未被占用（额度等于余额）的档案直接删除
		for(DynamicObject  archive : archives) {
			// compareTo ignores scale, so a quota of 100.00 and a balance of 100 count as equal;
			// both started from the same row value when the archive was built.
			if(archive.getBigDecimal("quota").compareTo(archive.getBigDecimal("balance"))
					== 0) {
						deleteList.add(archive.getLong("id"));
					}
		}
		// Skips the delete when none of the found archives qualify or no archive was found.
		if(!deleteList.isEmpty()) {
			this.ormFacade.delete(dt, deleteList);
		}
	}
	
}
