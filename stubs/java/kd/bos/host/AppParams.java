// Stand-in for the host platform: the app parameter store, filled from a scenario's "params".
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

public class AppParams {
    private static final Map<String, Object> PARAMS = new HashMap<>();

    public static Object get(String key) {
        return PARAMS.get(key);
    }

    public static void set(String key, Object value) {
        PARAMS.put(key, value);
    }

    public static void clear() {
        PARAMS.clear();
    }
}
