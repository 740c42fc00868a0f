/*
 * Reads the usenewcreditctl application parameter as a boolean.
 */
package kd.scmc.ccm.common.helper;

import kd.bos.host.AppParams;

/**
 * 信用管理应用参数
 */
public class CcmAppParamHelper {

	private static final String KEY_USE_NEW_CREDIT_CTL = "usenewcreditctl";

	private CcmAppParamHelper() {
	}

	/**
	 * 是否启用新版信用控制，参数未设置时为否
	 */
	public static boolean useNewCreditCtl() {
		Object value = AppParams.get(KEY_USE_NEW_CREDIT_CTL);
		// Only Boolean true or the exact lowercase string true count; null, TRUE or any other
		// value gives false.
		return Boolean.TRUE.equals(value) || "true".equals(value);
	}
}
