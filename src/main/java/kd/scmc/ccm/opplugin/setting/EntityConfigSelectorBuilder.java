/*
 * Gathers the set of field keys that a credit-controlled business entity needs loaded, and writes
 * them into the config's "selectors" entry. The constructor seeds the set from the config's key
 * fields, its credit role fields and billno, and keeps a copy of the selectors already stored.
 * build then loads the entity's active bill strategies, puts any caller-supplied audit strategies
 * in front of them, and adds fields named in their filter and formula tags and by their plugins.
 * The entry is rewritten, and optionally saved, only when the new set differs from the stored one.
 */
package kd.scmc.ccm.opplugin.setting;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.core.CreditFormula;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.plugin.ICreditPlugin;
import kd.scmc.ccm.business.plugin.PluginFactory;
import kd.scmc.ccm.business.plugin.PrivilegeBillCreditPlugin;
import kd.scmc.ccm.business.recalculate.IRecalculatePlugin;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.setting.EntityConfigReader;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;
import kd.scmc.ccm.common.util.OrmFacade;

public class EntityConfigSelectorBuilder {

	/**
	 * Used both to load bill strategies and to save the updated config.
	 */
	private OrmFacade ormFacade = new OrmFacade();
	private DynamicObject entityConfig;
	private String entityKey;
	/**
	 * Working set that each build step adds to; being a set, keys repeated across strategies or
	 * plugins produce one selector row.
	 */
	private Set<String> selectors = new HashSet<>(20);
	/**
	 * Snapshot of the stored selector rows, compared with selectors in build to skip an unchanged
	 * rewrite.
	 */
	private Set<String> oldSelectors = new HashSet<>(20);

	public EntityConfigSelectorBuilder(DynamicObject entityConfig) {
		this.entityConfig = entityConfig;
		EntityConfigReader entityConfigReader = new EntityConfigReader();
		EntityConfig configObj = entityConfigReader.toConfigObj(entityConfig);
		entityKey = configObj.getEntityKey();
		selectors.add(configObj.getOrgField().getKey());
		selectors.add(configObj.getCurrencyField().getKey());
		selectors.add(configObj.getBillDateField().getKey());
		selectors.add(configObj.getBaseUnitField().getKey());
		selectors.add(configObj.getBaseQtyField().getKey());
		selectors.add(configObj.getLineTypeFileld().getKey());

		// Runs before the role fields and billno are added, so only the six key fields above are
		// affected by this removal.
		selectors.remove("");
		Collection<Field> roleFields = configObj.getCreditRolesKeyMap().values();
		for (Field field : roleFields) {
			selectors.add(field.getKey());
		}
		// 业务对象默认增加发起单据单号字段
		selectors.add("billno");
		// 查询当前已经选择的字段，选择出来
		DynamicObjectCollection selectorsEntry = entityConfig.getDynamicObjectCollection("selectors");
		// Read before buildSelectorEntry clears the entry, so this reflects what was stored when
		// the builder was created.
		for (DynamicObject selectorRow : selectorsEntry) {
			oldSelectors.add(selectorRow.getString("field"));
		}
	}

	/**
	 * Only strategies whose entity matches this config are used. Check and recalculation tags are
	 * parsed against this entity's metadata, while the data filter tag is parsed against the
	 * assigned entity.
	 */
	private void buildByBillStrategies(DynamicObject[] billstrategies) {
		for (DynamicObject strategy : billstrategies) {
			// 只处理本实体的策略
			if (!Objects.equals(entityKey, strategy.getString("entity.id"))) {
				continue;
			}
			DynamicObjectCollection checkEntry = strategy.getDynamicObjectCollection("checkentry");
			if (!ObjectUtils.isEmpty(checkEntry)) {
				for (DynamicObject row : checkEntry) {
					selectors.addAll(getFilterFields(row, "newcheckfilter_tag", entityKey));
					selectors.addAll(getFormulaFields(row, "newcheckformula_tag", entityKey));
				}
			}

			DynamicObjectCollection recalEntry = strategy.getDynamicObjectCollection("recalentry");
			if (!ObjectUtils.isEmpty(recalEntry)) {
				for (DynamicObject row : recalEntry) {
					selectors.addAll(getFilterFields(row, "newrecalfilter_tag", entityKey));
					selectors.addAll(getFormulaFields(row, "newrecalformula_tag", entityKey));
				}
			}

			DynamicObject assingEntity = strategy.getDynamicObject("assingentity");
			if (assingEntity != null) {
				// The filter is resolved with the assigned entity's number as its metadata key,
				// yet its variables go into this entity's selector set.
				selectors.addAll(getFilterFields(strategy, "newdatafilter_tag", assingEntity.getString("number")));
			}
		}
	}

	// 调用插件获取
	private void buildByPlugin(DynamicObject[] billstrategies) {
		for (DynamicObject strategy : billstrategies) {
			// 只处理本实体的策略
			if (!Objects.equals(entityKey, strategy.getString("entity.id"))) {
				continue;
			}
			String pluginClassName = strategy.getString("plugin");
			String pluginType = strategy.getString("plugintype");
			// The plugin is looked up from the strategy's stored type and class name, and its
			// required fields are requested for this entity.
			ICreditPlugin plugin = PluginFactory.getCreditPlugin(pluginType, pluginClassName);
			List<String> requiredFields = plugin.getRequiredFields(entityKey);
			selectors.addAll(requiredFields);

			String recalculatePluginClassName = strategy.getString("recalculateplugin");
			String recalculatePluginType = strategy.getString("recalculateplugintype");
			IRecalculatePlugin recalculatePlugin = PluginFactory.getRecalculatePlugin(recalculatePluginType,
					recalculatePluginClassName);
			List<String> recalculateRequiredFields = recalculatePlugin.getRequiredFields(entityKey);
			selectors.addAll(recalculateRequiredFields);
		}
	}

	/**
	 * Order matters: filter and formula fields are gathered first, then plugin fields, and only
	 * then is the result compared with the stored selectors.
	 */
	public void build(boolean autoSave, DynamicObject[] auditStrategies) {
		DynamicObject[] strategies = loadBillStrategies();
		DynamicObject[] mergedArray;
		// Audit strategies are placed ahead of the loaded ones; each is still filtered by entity
		// in the build steps.
		if (auditStrategies != null && auditStrategies.length != 0) {
			mergedArray = Stream.concat(Arrays.stream(auditStrategies), Arrays.stream(strategies))
					.toArray(DynamicObject[]::new);
		} else {
			mergedArray = strategies;
		}
		buildByBillStrategies(mergedArray);
		// Under the new credit control setting only the privilege plugin contributes fields;
		// otherwise each strategy's own credit and recalculation plugins do.
		if (CcmAppParamHelper.useNewCreditCtl()) {
			buildPrivilegePlugin(mergedArray);
		} else {
			buildByPlugin(mergedArray);
		}
		// Set equality ignores order, so an unchanged set leaves the entry untouched and skips the
		// save even when autoSave is true.
		if (Objects.equals(selectors, oldSelectors)) {
			return;
		}
		buildSelectorEntry();
		if (autoSave) {
			ormFacade.save(entityConfig);
		}
	}

	/**
	 * Adds fields only when the config is for ccm_achive_privilege; the same plugin's fields are
	 * added once per matching strategy, which the set collapses.
	 */
	private void buildPrivilegePlugin(DynamicObject[] billstrategies) {
		if (!"ccm_achive_privilege".equals(entityKey)) {
			return;
		}
		for (DynamicObject strategy : billstrategies) {
			if (!Objects.equals(entityKey, strategy.getString("entity.id"))) {
				continue;
			}
			PrivilegeBillCreditPlugin plugin = new PrivilegeBillCreditPlugin();
			List<String> requiredFields = plugin.getRequiredFields(entityKey);
			selectors.addAll(requiredFields);
		}
	}

	public void build(boolean autoSave) {
		build(autoSave, null);
	}

	/**
	 * Loads strategies with status C that are enabled and bound to this entity, selecting just the
	 * properties the other methods read.
	 */
	private DynamicObject[] loadBillStrategies() {
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter enableFilter = new QFilter("enable", "=", true);
		QFilter entityFilter = new QFilter("entity", "=", entityKey);
		return ormFacade.load("ccm_billstrategy",
				"entity,plugintype,plugin,recalculateplugintype,recalculateplugin,newcheckfilter_tag,"
						+ "newcheckformula_tag,newrecalfilter_tag,newrecalformula_tag,newdatafilter_tag,assingentity",
				new QFilter[] { statusFilter, enableFilter, entityFilter });

	}

	private void buildSelectorEntry() {
		DynamicObjectCollection selectorsEntry = entityConfig.getDynamicObjectCollection("selectors");
		// Clearing first makes the entry hold exactly the current set, dropping any field no
		// longer needed.
		selectorsEntry.clear();
		List<String> ItemClassSelector = new LinkedList<>();
		List<String> ItemClassTypeSelector = new LinkedList<>();
		// With no entity key the metadata scan is skipped and the selectors are written as they
		// are.
		if (StringUtils.isNotEmpty(entityKey)) {
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
			List<IDataEntityProperty> properties = dataEntityType.getProperties();
			// 已选择物料类别字段时，补充所有物料类型字段
			for (IDataEntityProperty property : properties) {
				// 如果是物料类型
				if (property instanceof ItemClassTypeProp) {
					ItemClassTypeSelector.add(property.getName());
					continue;
				}
				// 如果是物料类别
				if (property instanceof ItemClassProp) {
					ItemClassSelector.add(property.getName());
					continue;
				}
				// 如果是分录
				if (property instanceof EntryProp) {
					EntryProp entryProp = (EntryProp) property;
					DataEntityPropertyCollection entryProperties = entryProp._collectionItemPropertyType.getProperties();
					for (IDataEntityProperty entityProperty : entryProperties) {
						if (entityProperty instanceof ItemClassTypeProp) {
							ItemClassTypeSelector.add(entityProperty.getName());
							continue;
						}
						if (entityProperty instanceof ItemClassProp) {
							ItemClassSelector.add(entityProperty.getName());
						}
					}
				}

			}
			// For example, if an entry has an item class field that is already a selector, every
			// item class type field found on the header and entries is added too. The loop stops
			// at the first match.
			if (!ObjectUtils.isEmpty(ItemClassTypeSelector)) {
				for (String itemClassFieldValue : ItemClassSelector) {
					if (selectors.contains(itemClassFieldValue)) {
						selectors.addAll(ItemClassTypeSelector);
						break;
					}
				}
			}

		}

		// Rows follow the HashSet's iteration order, so row order is not stable between builds.
		for (String field : selectors) {
			DynamicObject addNew = selectorsEntry.addNew();
			addNew.set("field", field);
		}
	}

	/**
	 * Deserializes the stored condition, expands it into a full formula against the given entity's
	 * metadata and returns the formula's variable names. A blank tag or an empty formula gives an
	 * empty list.
	 */
	private List<String> getFilterFields(DynamicObject row, String fieldKey, String entityKey) {
		List<String> filterFields = new LinkedList<>();
		String filterTag = row.getString(fieldKey);
		if (StringUtils.isNotBlank(filterTag)) {
			CRCondition crCondition = SerializationUtils.fromJsonString(filterTag, CRCondition.class);
			String fullFormula = crCondition.buildFullFormula(MetadataServiceHelper.getDataEntityType(entityKey));
			if (StringUtils.isNotEmpty(fullFormula)) {
				String[] vars = FormulaEngine.extractVariables(fullFormula);
				Collections.addAll(filterFields, vars);
			}
		}
		return filterFields;
	}

	/**
	 * Deserializes the stored formula, hands its expression to CreditFormula for the given entity,
	 * and returns the keys of the fields it resolves. A blank tag gives an empty list.
	 */
	private List<String> getFormulaFields(DynamicObject row, String fieldKey, String entityKey) {
		List<String> formulaFields = new LinkedList<>();
		String formulaTag = row.getString(fieldKey);
		if (StringUtils.isNotBlank(formulaTag)) {
			CRFormula crFormula = SerializationUtils.fromJsonString(formulaTag, CRFormula.class);
			CreditFormula formula = new CreditFormula(entityKey, crFormula.getExpression());
			List<Field> fields = formula.getFields();
			for (Field field : fields) {
				formulaFields.add(field.getKey());
			}
		}
		return formulaFields;
	}

}
