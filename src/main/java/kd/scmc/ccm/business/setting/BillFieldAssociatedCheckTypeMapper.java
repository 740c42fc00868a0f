/*
 * Collects the names of bill fields that end in an underscore followed by the quota type of the
 * bill's scheme, searching the header properties and, recursively, the properties of each entry.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;

/**
 * 单据中与其信控方案额度类型相关的字段：表头及分录中以 "_" + 额度类型结尾的字段，
 * 如额度类型 qty 对应 quota_qty、measureunit_qty
 */
public class BillFieldAssociatedCheckTypeMapper {

	/**
	 * The constructor fills this list once; getAssociatedFieldList returns this same list, so a
	 * caller who changes it changes this mapper's result.
	 */
	private final List<String> associatedFields = new ArrayList<>();

	public BillFieldAssociatedCheckTypeMapper(DynamicObject bill) {
		String quotaType = bill.getString("scheme.checktype.quotatype");
		// A blank quota type leaves the list empty.
		if (StringUtils.isNotBlank(quotaType)) {
			collect(bill.getDynamicObjectType(), "_" + quotaType);
		}
	}

	private void collect(DynamicObjectType type, String suffix) {
		for (IDataEntityProperty property : type.getProperties()) {
			// Entry properties are only searched inside and are never matched themselves; nested
			// field names are added bare, without their entry's name, and repeats are kept.
			if (property instanceof EntryProp) {
				collect(((EntryProp) property)._collectionItemPropertyType, suffix);
			} else if (property.getName().endsWith(suffix)) {
				associatedFields.add(property.getName());
			}
		}
	}

	public List<String> getAssociatedFieldList() {
		return associatedFields;
	}
}
