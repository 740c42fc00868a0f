// Stand-in for the host platform: the ks script store, filled from a scenario's "scripts" (name -> entries).
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

public class ScriptStore {
    private static final Map<String, Map<String, String>> SCRIPTS = new HashMap<>();

    public static Map<String, String> get(String name) {
        return SCRIPTS.get(name);
    }

    public static void put(String name, Map<String, String> script) {
        SCRIPTS.put(name, script);
    }

    public static void clear() {
        SCRIPTS.clear();
    }
}
