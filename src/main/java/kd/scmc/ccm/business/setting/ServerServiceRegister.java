/*
 * Keeps ccm_serviceregister in step with bill strategies. registerService adds one row for each
 * entity, operation and credit action listed in a strategy's five operation fields, skipping
 * combinations already stored or already added in the same batch. updateRegisterService first
 * deletes every row of the affected entities and then registers again from their audited
 * strategies, so the delete must come first.
 */
package kd.scmc.ccm.business.setting;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 信用服务注册（ccm_serviceregister）：每个业务单据的哪些操作执行哪种信用动作，
 * 取自单据策略的操作列表
 */
public class ServerServiceRegister {

	private static final String KEY_REGISTER = "ccm_serviceregister";

	/** 策略的操作列表字段 -> 信用动作 */
	private static final Map<String, String> OPS_ACTIONS = new LinkedHashMap<>();

	static {
		OPS_ACTIONS.put("reduceops", "occupy");
		OPS_ACTIONS.put("increaseops", "return");
		OPS_ACTIONS.put("checkops", "check");
		OPS_ACTIONS.put("closeops", "close");
		OPS_ACTIONS.put("uncloseops", "unclose");
	}

	private OrmFacade ormFacade = new OrmFacade();

	/**
	 * 补充注册这些策略中尚未注册的 单据-操作-动作
	 */
	public void registerService(DynamicObject[] billStrategies) {
		// Holds entity|operation|action keys. It starts with the stored rows and then also drops
		// repeats within this batch, for example two strategies of the same entity that both list
		// save for occupy.
		Set<String> registered = new HashSet<>();
		for (DynamicObject register : ormFacade.query(KEY_REGISTER, "entity,operation,action",
				new QFilter[] { new QFilter("entity", "in", getEntityKeys(billStrategies)) })) {
			registered.add(registerKey(register.getString("entity"), register.getString("operation"),
					register.getString("action")));
		}
		MainEntityType registerType = EntityMetadataCache.getDataEntityType(KEY_REGISTER);
		List<DynamicObject> registers = new LinkedList<>();
		for (DynamicObject billStrategy : billStrategies) {
			String entityKey = billStrategy.getString("entity.id");
			for (Map.Entry<String, String> opsAction : OPS_ACTIONS.entrySet()) {
				String action = opsAction.getValue();
				for (String operation : parseOps(billStrategy.getString(opsAction.getKey()))) {
					// add returns false for a key already seen, so each combination yields at most
					// one new row.
					if (registered.add(registerKey(entityKey, operation, action))) {
						DynamicObject register = new DynamicObject(registerType);
						register.set("entity", entityKey);
						register.set("operation", operation);
						register.set("action", action);
						registers.add(register);
					}
				}
			}
		}
		// The save is skipped when nothing new was found.
		if (!registers.isEmpty()) {
			ormFacade.save(registers);
		}
	}

	/**
	 * 删除这些策略所属单据的全部注册，再按这些单据仍为已审核的策略重新注册
	 */
	public void updateRegisterService(DynamicObject[] billStrategies) {
		Set<String> entityKeys = getEntityKeys(billStrategies);
		List<Object> registerIds = new LinkedList<>();
		for (DynamicObject register : ormFacade.query(KEY_REGISTER, "id",
				new QFilter[] { new QFilter("entity", "in", entityKeys) })) {
			registerIds.add(register.get("id"));
		}
		// Deleting first means registerService finds no stored rows for these entities and
		// recreates every combination from the audited strategies, while rows for operations no
		// longer listed stay deleted.
		if (!registerIds.isEmpty()) {
			ormFacade.delete(EntityMetadataCache.getDataEntityType(KEY_REGISTER), registerIds);
		}
		// Only strategies with status C are loaded again, so an entity with no strategy in that
		// status ends up with no registrations.
		DynamicObject[] auditedStrategies = ormFacade.load("ccm_billstrategy",
				"entity,reduceops,increaseops,checkops,closeops,uncloseops",
				new QFilter[] { new QFilter("status", "=", "C"), new QFilter("entity", "in", entityKeys) });
		registerService(auditedStrategies);
	}

	private Set<String> getEntityKeys(DynamicObject[] billStrategies) {
		Set<String> entityKeys = new HashSet<>(billStrategies.length);
		for (DynamicObject billStrategy : billStrategies) {
			entityKeys.add(billStrategy.getString("entity.id"));
		}
		return entityKeys;
	}

	/**
	 * 操作列表形如 ",save,audit,"：去掉首字符后按逗号拆分，忽略空项
	 */
	private List<String> parseOps(String ops) {
		List<String> opList = new LinkedList<>();
		if (!StringUtils.isBlank(ops)) {
			// Example: ",save,audit," becomes "save,audit," once the first character is dropped,
			// and splits into save and audit; split drops the trailing empty item.
			for (String op : ops.substring(1).split(",")) {
				if (StringUtils.isNotBlank(op)) {
					opList.add(op);
				}
			}
		}
		return opList;
	}

	private String registerKey(String entityKey, String operation, String action) {
		// Example: entity X, operation save and action occupy give X|save|occupy.
		return entityKey + '|' + operation + '|' + action;
	}
}
