/*
 * After the audit transaction, refreshes the selectors of the credit entity configs tied to the
 * audited bill strategies and registers their services. Entity ids go into a set, so each config
 * loads once even when several strategies share an entity. Each config's selector is rebuilt
 * against all the audited strategies. Service registration then runs in a new transaction, which
 * is marked for rollback and rethrown on any exception.
 */
package kd.scmc.ccm.opplugin.setting;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scmc.ccm.business.setting.ServerServiceRegister;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 描述:动态注册服务
 *
 */
public class BillStrategyAuditOp extends AbstractOperationServicePlugIn {
	private OrmFacade ormFacade = new OrmFacade();

	/**
	 * Loads the entity, the operation lists, the plugin settings and the filter and formula tags
	 * that the selector builder and service registration read.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("entity");
		e.getFieldKeys().add("reduceops");
		e.getFieldKeys().add("checkops");
		e.getFieldKeys().add("increaseops");
		e.getFieldKeys().add("closeops");
		e.getFieldKeys().add("uncloseops");
		e.getFieldKeys().add("entity");
		e.getFieldKeys().add("plugintype");
		e.getFieldKeys().add("plugin");
		e.getFieldKeys().add("recalculateplugintype");
		e.getFieldKeys().add("recalculateplugin");
		e.getFieldKeys().add("newcheckfilter_tag");
		e.getFieldKeys().add("newcheckformula_tag");
		e.getFieldKeys().add("newrecalfilter_tag");
		e.getFieldKeys().add("newrecalformula_tag");
		e.getFieldKeys().add("newdatafilter_tag");
		e.getFieldKeys().add("assingentity");
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 单据策略关联的业务单据实体标识
		Set<String> entityKeys = new HashSet<String>(e.getDataEntities().length);
		for (DynamicObject billStrategy : e.getDataEntities()) {
			// Two strategies on the same entity add only one key.
			entityKeys.add(billStrategy.getString("entity.id"));
		}
		// 信控实体配置
		DynamicObject[] entityConfigs = ormFacade.load(entityKeys.toArray(new String[] {}),
				EntityMetadataCache.getDataEntityType("ccm_entityconfig"));
		for (DynamicObject entityConfig : entityConfigs) {
			// 更新数据选择器
			EntityConfigSelectorBuilder selectorBuilder = new EntityConfigSelectorBuilder(entityConfig);
			selectorBuilder.build(true,e.getDataEntities());
		}
		// TX.requiresNew keeps the registration in its own transaction. Marking rollback before
		// the rethrow discards that work, and try-with-resources closes the handle either way.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// 注册服务
				new ServerServiceRegister()
						.registerService(e.getDataEntities());
			} catch (Exception ex) {
				txHandle.markRollback();
				throw ex;
			}
		}
	}
}
