// Stand-in for the host platform: localised texts; here the given text, formatted with the args when there are any.
package kd.bos.dataentity.resource;

/**
 * Here the key and project are ignored, so text is never localised; the real method looks the text
 * up by them.
 */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
