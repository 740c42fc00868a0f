// Stand-in for the host platform: flat queries over the in-memory store, one column per selected name.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        String[] columns = selector.split(",");
        for (int i = 0; i < columns.length; i++) {
            columns[i] = columns[i].trim();
            rowType.addProperty(new DynamicProperty(columns[i], "raw", null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject record : DataStore.query(entity, filters)) {
            DynamicObject row = rows.addNew();
            for (String column : columns) {
                Object value = record.get(column);
                row.set(column, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.find(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.query(entity, filters).isEmpty();
    }
}
