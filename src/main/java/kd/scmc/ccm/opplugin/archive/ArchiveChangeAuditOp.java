/*
 * Applies audited credit archive change bills to their credit archives once the operation
 * transaction ends. onPreparePropertys declares the entry fields, the scheme check type and the
 * role fields that must be loaded, and onAddValidators registers the checks that run before audit.
 * endOperationTransaction collects the archive ids from the schemeentry rows of every bill and
 * loads those ccm_archive records in one query. It then applies each matching row through
 * changeArchive and saves each touched archive once. changeArchive reads checkTypeFieldTempImpl,
 * which endOperationTransaction creates first, so changeArchive must only be called after that
 * point.
 */
package kd.scmc.ccm.opplugin.archive;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.ccm.business.setting.CheckTypeFieldTempImpl;
import kd.scmc.ccm.common.helper.BillEntityHelper;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 信用档案变更单审核操作插件
 */
public class ArchiveChangeAuditOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(ArchiveChangeAuditOp.class);
	private OrmFacade ormFacade = new OrmFacade();
	/**
	 * Created anew in each endOperationTransaction call before any row is applied, and null until
	 * then.
	 */
	private CheckTypeFieldTempImpl checkTypeFieldTempImpl;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// A field read in endOperationTransaction or changeArchive must also be listed here, or it
		// may not be loaded on the bill.
		List<String> keys = e.getFieldKeys();
		keys.add("schemeentry.seq");
		keys.add("archiveid");
		keys.add("scheme");
		keys.add("scheme.checktype.number");
		keys.add("dimension");
		keys.add("dimensionvalue");
		keys.add("currency");
		keys.add("grade");
		keys.add("quota_amount");
		keys.add("balance");
		keys.add("quota_days");
		keys.add("quota_qty");
		keys.add("quota_overdueamt");
		keys.add("begindate");
		keys.add("enddate");
		for (String roleField : BillEntityHelper.getAllRoleFields()) {
            keys.add(roleField);
        }
		for (String roleType : BillEntityHelper.getAllRoleTypeFields()) {
            keys.add(roleType);
        }
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The archive-level uniqueness check is registered first, then the check against a running
		// credit recalculation.
		e.addValidator(new ArchiveChangeUniqueDimensionArchiveValidator());
		e.addValidator(new ArchiveChangeReCalMutexValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// The trace span wraps the whole archive update, and try-with-resources closes it even if
		// loading or saving throws.
		try (TraceSpan tracer = Tracer.create("ArchiveChangeAuditOp", "endOperationTransaction")) {
			// 获取当前变更单的单据数据存储在主单据类型实体dataEntities中
			DynamicObject[] changeBills = e.getDataEntities();
			// 从changeBills的单据体中获取到所有档案的ID存入set中
			Set<Long> changeBillArchiveIDSet = new HashSet<>(16);
			// Must be created before the loop below, because changeArchive uses it to map the
			// check type number to a quota field key.
			checkTypeFieldTempImpl = new CheckTypeFieldTempImpl();
			for (DynamicObject changeBill : changeBills) {
				DynamicObjectCollection entrys = changeBill.getDynamicObjectCollection("schemeentry");
				// A bill with no entries adds nothing; if no bill has an entry, the set stays
				// empty and no archive is loaded or saved.
				if (entrys != null && entrys.size() > 0) {
					for (DynamicObject entry : entrys) {
						// The set removes duplicates, so an archive named on several rows is
						// queried once.
						changeBillArchiveIDSet.add(entry.getLong("archiveid"));
					}
				}
			}

			// 如果changeBillArchiveIDSet的size>0
			if (changeBillArchiveIDSet.size() > 0) {
				// 根据changeBillArchiveIDSet中的档案的id来构造where查询条件
				QFilter archiveIDFilter = new QFilter("id", "in", changeBillArchiveIDSet);
				// 查询数据库中对应的档案数据存入archives[]中
				DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive",
						"dimensionvalue,quotatype,quota,balance,begindate,enddate,grade",
						new QFilter[] { archiveIDFilter });
				// 存入档案Map中保存
				Map<Long, DynamicObject> destMap = new HashMap<>(16);
				// 循环遍历变更单容器数组依次处理其中的单据
				for (DynamicObject cbill : changeBills) {
					// Bills with no scheme, or with no check type on the scheme, are skipped, so
					// their rows change no archive even though their archive ids were part of the
					// query.
					if (null == cbill || null == cbill.getDynamicObject("scheme")
							|| null == cbill.getDynamicObject("scheme").getDynamicObject("checktype")) {
						continue;
					}
					// 取出checkType字段
					String checkType = cbill.getDynamicObject("scheme").getDynamicObject("checktype").getString("number");
					DynamicObjectCollection rows = cbill.getDynamicObjectCollection("schemeentry");
					// 循环遍历变更单的一行
					for (DynamicObject row : rows) {
						// Each row is matched by id against every loaded archive; an id with no
						// loaded archive leaves nothing changed.
						long archiveIDInRow = row.getLong("archiveid");
						// 循环遍历对应档案的数组如果id对应则改变对应档案属性
						for (DynamicObject archive : archives) {
							if (null != archive) {
								if (archiveIDInRow == archive.getLong("id")) {
									// 改变档案属性
									changeArchive(archive, row, checkType);
									// Keyed by archive id, so an archive changed by several rows
									// is saved once and carries their combined result in row
									// order: quota 1000 and balance 300, then a row with 1500,
									// give 1500 and 800; a later row with 1200 then gives 1200 and
									// 500.
									destMap.put(archiveIDInRow, archive);
								}
							}
						}
					}
				}
				// 保存destMap中的档案
				if (destMap.size() > 0) {
					// 改变过才保存
					ormFacade.save(destMap.values());
					// Logs the ids of the archives that were saved.
					logger.info(String.valueOf(destMap.keySet()));
				}
			}
		}
	}

	/**
	 * 根据变更单行的内容更新档案：额度改为新值，余额加上新旧额度的差值
	 * 
	 * @param archive 信用档案
	 * @param archiveChangeBillRow 变更单分录行
	 * @param checkType 控制方式编码
	 */
	private void changeArchive(DynamicObject archive, DynamicObject archiveChangeBillRow, String checkType) {
		// 改变等级
		archive.set("grade", archiveChangeBillRow.getLong("grade.id"));
		// 改变生效日期范围
		archive.set("begindate", DateUtils.getStartOfDay(archiveChangeBillRow.getDate("begindate")));
		// The begin date is set to the start of its day and the end date to the end of its day
		// before storing.
		archive.set("enddate", DateUtils.getEndOfDay(archiveChangeBillRow.getDate("enddate")));
		// 改变额度
		String fieldKey = checkTypeFieldTempImpl.getFieldKey(checkType);
		// The row field read here depends on the check type. Example: archive quota 1000 and
		// balance 300, row value 1500: the difference is 500, the quota becomes 1500 and the
		// balance 800; a row value of 800 gives -200 and a balance of 100.
		BigDecimal differenceOfQuota = archiveChangeBillRow.getBigDecimal(fieldKey)
				.subtract(archive.getBigDecimal("quota"));
		archive.set("quota", archiveChangeBillRow.getBigDecimal(fieldKey));
		BigDecimal oldBalance = archive.getBigDecimal("balance");
		archive.set("balance", oldBalance.add(differenceOfQuota));
	}

	
}
