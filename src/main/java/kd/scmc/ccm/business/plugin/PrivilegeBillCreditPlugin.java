/*
 * Returns the same three source-bill fields for every entity key, as a fixed-size list.
 */
package kd.scmc.ccm.business.plugin;

import java.util.Arrays;
import java.util.List;

/**
 * 特权审批申请单的信用插件
 */
public class PrivilegeBillCreditPlugin implements ICreditPlugin {

	@Override
	public List<String> getRequiredFields(String entityKey) {
		return Arrays.asList("srcbillentity", "srcbillno", "srcbillid");
	}
}
