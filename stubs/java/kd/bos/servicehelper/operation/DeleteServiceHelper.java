// Stand-in for the host platform: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;

public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += DataStore.delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
