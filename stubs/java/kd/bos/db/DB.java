// Stand-in for the host platform: new unique ids.
package kd.bos.db;

import kd.bos.host.DataStore;

public class DB {
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
