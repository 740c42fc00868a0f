/*
 * Saves a bill registration and keeps the matching credit entity config in step with it. Inside
 * the save transaction, it takes each active role (status C, enabled) whose number, in lower case,
 * names a registration field with a value. It then loads the config whose id is the registered
 * entity's key, or builds a new one with that id. Both paths copy the common fields through
 * configKeyMap and rebuild the dimension rows from the role map. The selector builder then
 * refreshes the config before it is saved.
 */
package kd.scmc.ccm.opplugin.setting;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 信控业务单据的保存操作插件
 */
public class BillRegisterSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Used by the dimension builder to load roles from cache, and by the transaction step to load
	 * and save configs.
	 */
	private OrmFacade ormFacade = new OrmFacade();
	/**
	 * Maps each config field to the registration field it copies. For example, the config's
	 * "orgKey" takes the registration's "org" value. Each key is set on its own, so the map's
	 * iteration order does not matter.
	 */
	private static final Map<String, String> configKeyMap = new HashMap() {
		{
			// 信控基础配置指令键
			put("orgKey", "org");
			put("currencyKey", "currency");
			put("billdateKey", "billdate");
			put("baseunitKey", "baseunit");
			put("baseqtyKey", "baseqty");
			put("linetypekey", "linetype");
		}
	};

	/**
	 * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onAddValidators(kd.bos.entity.plugin.AddValidatorsEventArgs)
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new BillRegisterSaveValidator());
	}

	/**
	 * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#beginOperationTransaction(kd.bos.entity.plugin.args.BeginOperationTransactionArgs)
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 简单业务单据
		for (DynamicObject billRegisterModel : e.getDataEntities()) {
			DynamicObject entity = billRegisterModel.getDynamicObject("entity");
			// 业务单据的实体标识
			Object entityKey = entity.getPkValue();
			// The same role query runs again for each registration in the batch.
			QFilter[] filters = {new QFilter("status", "=", "C"),
					new QFilter("enable", "=", Boolean.TRUE)};
			// 角色
			DynamicObjectCollection roles =
					QueryServiceHelper.query("ccm_role",
							"id,number,name",
							filters);
			// 信控角色与字段映射关系 <角色ID,字段标识>
			Map<Long, String> fieldInfoMap = new HashMap<>();
			for (DynamicObject role : roles) {
				// A role numbered "Customer" reads registration field "customer". A role whose
				// field is blank is skipped and gets no dimension row.
				String value = billRegisterModel.getString(role.getString("number").toLowerCase());
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				fieldInfoMap.put(role.getLong("id"), value);
			}
			DynamicObject entityConfigObj = null;
			// 信控实体配置
			boolean hasConfig = QueryServiceHelper.exists("ccm_entityconfig", entityKey);
			// A new config takes the entity key as both id and number, the entity's localized
			// name, status "A" and enable "1". An existing config keeps those values, and only its
			// common fields and dimensions are overwritten.
			if (!hasConfig) {
				MainEntityType dt = EntityMetadataCache.getDataEntityType("ccm_entityconfig");
				entityConfigObj = new DynamicObject(dt);
				entityConfigObj.set("id", entityKey);
				entityConfigObj.set("number", entityKey);
				entityConfigObj.set("name", entity.getLocaleString("name"));
				entityConfigObj.set("status", "A");
				entityConfigObj.set("enable", "1");
				// 设置通用信控配置
				this.setCommonConfigFields(entityConfigObj, billRegisterModel);
				// 设置业务数据键
				this.buildConfigDimensions(fieldInfoMap, entityConfigObj);
			}
			else {

				entityConfigObj = ormFacade.loadSingle(entityKey, "ccm_entityconfig");
				// 设置通用信控配置
				this.setCommonConfigFields(entityConfigObj, billRegisterModel);
				// 设置业务数据键
				this.buildConfigDimensions(fieldInfoMap, entityConfigObj);
			}
			// 更新数据选择器
			EntityConfigSelectorBuilder selectorBuilder = new EntityConfigSelectorBuilder(entityConfigObj);
			// Runs after the fields and dimensions are set so the selector reflects them. The
			// audit plugin calls build(true, strategies) instead.
			selectorBuilder.build(false);
			// 保存信控实体配置
			ormFacade.save(entityConfigObj);
		}
	}

	/**
	 * 设置通用信控配置
	 */
	private void setCommonConfigFields(DynamicObject entityConfigObj, DynamicObject billRegisterModel) {
		for (Map.Entry<String, String> configKeyEntry : configKeyMap.entrySet()) {
			String configKey = configKeyEntry.getKey(); // 实体配置键
			String registerKey = configKeyEntry.getValue(); // 单据登记键
			// Each config field receives the registration field's string value, including null
			// when that field is empty.
			entityConfigObj.set(configKey, billRegisterModel.getString(registerKey));
		}
	}

	/**
	 * 构造实体配置维度集合
	 * @param fieldInfoMap 角色与字段标识映射
	 * @param entityConfigObj 信控实体配置
	 */
	private void buildConfigDimensions(Map<Long, String> fieldInfoMap, DynamicObject entityConfigObj) {
		// Existing rows are cleared first, then one row is added per role in the map, so two
		// mapped roles leave exactly two rows whatever the config held before.
		DynamicObjectCollection dimensions = entityConfigObj.getDynamicObjectCollection("dimensions");
		if (!ObjectUtils.isEmpty(dimensions)) {
			dimensions.clear();
		}
		Set<Map.Entry<Long, String>> entrySet = fieldInfoMap.entrySet();
		for (Map.Entry<Long, String> entry : entrySet) {
			DynamicObject row = dimensions.addNew();
			DynamicObject role = ormFacade.loadSingleFromCache(entry.getKey(), "ccm_role");
			row.set("role", role);
			row.set("rolekey", entry.getValue());
		}
	}

}
