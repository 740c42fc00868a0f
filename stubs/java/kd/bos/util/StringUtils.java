// Stand-in for the host platform: string helpers of the platform's util package.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(text);
    }
}
