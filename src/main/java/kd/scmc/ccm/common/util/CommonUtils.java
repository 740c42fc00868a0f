/*
 * Holds isNull, which is true for a null or zero-length array.
 */
package kd.scmc.ccm.common.util;

public class CommonUtils {

	private CommonUtils() {
	}

	public static boolean isNull(Object[] values) {
		return values == null || values.length == 0;
	}
}
