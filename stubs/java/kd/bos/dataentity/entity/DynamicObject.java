// Stand-in for the host platform: a record or entry row that follows its entity's metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    /** plain values; a reference holds a record once read, else its primary key; an entry its rows */
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return read(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = read(type.getProperty(name.substring(0, dot)));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + name);
    }

    private Object read(DynamicProperty property) {
        String name = property.getName();
        Object value = values.get(name);
        switch (property.getKind()) {
            case "entry":
                if (value == null) {
                    value = new DynamicObjectCollection(((EntryProp) property)._collectionItemPropertyType);
                    values.put(name, value);
                }
                return value;
            case "ref":
            case "itemclass":
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                String entity = "ref".equals(property.getKind()) ? property.getTarget() : getString(property.getTarget());
                DynamicObject record = entity.isEmpty() ? null : DataStore.find(entity, value);
                if (record != null) {
                    values.put(name, record);
                }
                return record;
            case "text":
            case "itemclasstype":
                return value == null ? "" : value;
            case "long":
                return value == null ? 0L : value;
            case "integer":
                return value == null ? 0 : value;
            case "decimal":
                return value == null ? BigDecimal.ZERO : value;
            case "boolean":
                return value == null ? Boolean.FALSE : value;
            default:
                return value;
        }
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + name);
        }
        values.put(name, value == null ? null : convert(property.getKind(), value));
    }

    private static Object convert(String kind, Object value) {
        switch (kind) {
            case "text":
            case "itemclasstype":
                return value.toString();
            case "long":
                return toLong(value);
            case "integer":
                return (int) toLong(value);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value) || "true".equals(value);
            case "date":
                return value instanceof Date ? value : parseDate(value.toString());
            case "ref":
            case "itemclass":
                return value instanceof DynamicObject || value instanceof String ? value : toLong(value);
            default:
                return value;
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : toLong(value);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : (BigDecimal) convert("decimal", value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) convert("boolean", value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The stored form: plain values, references as primary keys, entries as lists of rows. */
    public Map<String, Object> toStored() {
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new java.util.ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getLong("id") == 0) {
                        row.set("id", DataStore.newId());
                    }
                    rows.add(row.toStored());
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            stored.put(entry.getKey(), value);
        }
        return stored;
    }

    /** Builds a record from its stored form, or from a scenario's JSON values. */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromStored(DynamicObjectType type, Map<String, Object> stored) {
        DynamicObject record = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : stored.entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            if (property instanceof EntryProp && entry.getValue() != null) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(entry.getKey());
                for (Object row : (List<Object>) entry.getValue()) {
                    rows.add(fromStored(((EntryProp) property)._collectionItemPropertyType, (Map<String, Object>) row));
                }
            } else {
                record.set(entry.getKey(), entry.getValue());
            }
        }
        return record;
    }

    @Override
    public String toString() {
        return type.getName() + toStored();
    }
}
