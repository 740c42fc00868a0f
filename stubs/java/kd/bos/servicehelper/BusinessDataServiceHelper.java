// Stand-in for the host platform: loads whole records from the in-memory store (the selector is not needed here).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return DataStore.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy) {
        List<DynamicObject> records = DataStore.query(entity, filters);
        // The whole trimmed order text is read as one field name and sorted ascending by its text,
        // unlike the platform, whose order text can also carry a direction such as desc.
        records.sort(Comparator.comparing(record -> record.getString(orderBy.trim())));
        return records.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = DataStore.find(type.getName(), pk);
            if (record != null) {
                records.add(record);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = DataStore.find(entity, pk);
        if (record == null) {
            throw new KDBizException("No " + entity + " with id " + pk);
        }
        return record;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.find(entity, pk);
    }
}
