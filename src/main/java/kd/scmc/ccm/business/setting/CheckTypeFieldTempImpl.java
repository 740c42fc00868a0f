/*
 * Maps a check type number to its quota field. Every check type's number and quota type are read
 * once per instance, and quota_ is put in front of the type found. FIELD_KEYS is a fixed list and
 * does not follow what ccm_checktype holds.
 */
package kd.scmc.ccm.business.setting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 信控形式与单据额度字段的映射：信控形式的额度类型为 xxx 时，额度字段为 quota_xxx
 */
public class CheckTypeFieldTempImpl implements FieldMapper {

	private static final String FIELD_PREFIX = "quota_";
	private static final List<String> FIELD_KEYS = Arrays.asList("quota_amount", "quota_days", "quota_qty",
			"quota_overdueamt");

	/** 信控形式编码 -> 额度类型，首次使用时读取 */
	private Map<String, String> quotaTypes;

	@Override
	public List<String> getFieldKeys() {
		return FIELD_KEYS;
	}

	/**
	 * @param checkTypeNumber 信控形式编码，如 KZFW001
	 * @return 额度字段，如 quota_amount；信控形式不存在时为 null
	 */
	public String getFieldKey(String checkTypeNumber) {
		String quotaType = getRelatedFieldMark(checkTypeNumber);
		// Example: a check type whose quota type is qty gives quota_qty; an unknown number gives
		// null rather than quota_null.
		return quotaType == null ? null : FIELD_PREFIX + quotaType;
	}

	/**
	 * @return 信控形式的额度类型，信控形式不存在时为 null
	 */
	public String getRelatedFieldMark(String checkTypeNumber) {
		// This is a lazy cache per instance: a new instance reads the table again, and this one
		// does not see later changes to the table.
		if (quotaTypes == null) {
			quotaTypes = new HashMap<>();
			for (DynamicObject checkType : new OrmFacade().query("ccm_checktype", "number,quotatype", null)) {
				// If two rows share a number, the last one read wins.
				quotaTypes.put(checkType.getString("number"), checkType.getString("quotatype"));
			}
		}
		return quotaTypes.get(checkTypeNumber);
	}
}
