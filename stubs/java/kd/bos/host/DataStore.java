// Stand-in for the host platform: the in-memory data store, per entity, records by primary key.
// Loads hand out copies; only a save writes.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000);

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    private static Map<Object, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A primary key in the form the entity keeps it: a long, or text for entities keyed by text. */
    private static Object key(MainEntityType type, Object pk) {
        if ("text".equals(type.getProperty("id").getKind())) {
            return pk.toString();
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> stored = table(entity).get(key(type, pk));
        return stored == null ? null : materialize(type, stored);
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> stored : table(entity).values()) {
            DynamicObject record = materialize(type, stored);
            if (QFilter.matchAll(filters, record)) {
                result.add(record);
            }
        }
        return result;
    }

    private static DynamicObject materialize(DynamicObjectType type, Map<String, Object> stored) {
        DynamicObject record = DynamicObject.fromStored(type, stored);
        record.getDataEntityState().setFromDatabase(true);
        return record;
    }

    public static synchronized void save(DynamicObject record) {
        String entity = record.getDataEntityType().getName();
        Object pk = record.getPkValue();
        if (pk instanceof Long && (Long) pk == 0L) {
            record.set("id", newId());
        } else if (pk instanceof Long) {
            IDS.accumulateAndGet((Long) pk, Math::max);
        }
        table(entity).put(key((MainEntityType) record.getDataEntityType(), record.getPkValue()), record.toStored());
        record.getDataEntityState().setFromDatabase(true);
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(EntityMetadataCache.getDataEntityType(entity), pk)) != null;
    }

    public static synchronized List<Object> keys(String entity) {
        return new ArrayList<>(table(entity).keySet());
    }

    /** A deep copy of the whole store, for undoing a transaction. */
    public static synchronized Object snapshot() {
        return copy(tables);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Object, Map<String, Object>>>) copy(snapshot);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((k, v) -> copy.put(k, copy(v)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<Object>) value).forEach(v -> copy.add(copy(v)));
            return copy;
        }
        return value;
    }
}
