/*
 * Lists the fixed role and roletype field names for ROLE_COUNT roles, role0 to role8 and roletype0
 * to roletype8, whatever the dimension; each call builds a new list.
 */
package kd.scmc.ccm.common.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * 信控单据的维度字段：角色 i 的值在 role&lt;i&gt;，其基础资料类型在 roletype&lt;i&gt;
 */
public class BillEntityHelper {

	public static final int ROLE_COUNT = 9;

	private BillEntityHelper() {
	}

	public static List<String> getAllRoleFields() {
		return numbered("role");
	}

	public static List<String> getAllRoleTypeFields() {
		return numbered("roletype");
	}

	private static List<String> numbered(String prefix) {
		List<String> fields = new ArrayList<>(ROLE_COUNT);
		for (int i = 0; i < ROLE_COUNT; i++) {
			fields.add(prefix + i);
		}
		return fields;
	}
}
