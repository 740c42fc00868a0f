// Stand-in for the host platform: reads each entity's metadata from metadata/<entity>.json on the class path.
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        return CACHE.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entity) {
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entity + ".json");
        if (in == null) {
            throw new IllegalArgumentException("No metadata for entity " + entity);
        }
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        MainEntityType type = new MainEntityType(entity);
        addFields(type, json.getAsJsonObject("fields"));
        JsonObject operations = json.getAsJsonObject("operations");
        if (operations != null) {
            for (Map.Entry<String, JsonElement> op : operations.entrySet()) {
                JsonObject o = op.getValue().getAsJsonObject();
                type.addOperation(op.getKey(), names(o, "plugins"), names(o, "validators"));
            }
        }
        return type;
    }

    private static List<String> names(JsonObject op, String key) {
        List<String> names = new ArrayList<>();
        if (op.has(key)) {
            op.getAsJsonArray(key).forEach(e -> names.add(e.getAsString()));
        }
        return names;
    }

    private static void addFields(DynamicObjectType type, JsonObject fields) {
        if (!fields.has("id")) {
            type.addProperty(new DynamicProperty("id", "long", null));
        }
        if (!(type instanceof MainEntityType) && !fields.has("seq")) {
            type.addProperty(new DynamicProperty("seq", "integer", null));
        }
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue().isJsonObject()) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                addFields(rowType, field.getValue().getAsJsonObject().getAsJsonObject("fields"));
                type.addProperty(new EntryProp(name, rowType));
                continue;
            }
            String spec = field.getValue().getAsString();
            int colon = spec.indexOf(':');
            String kind = colon < 0 ? spec : spec.substring(0, colon);
            String target = colon < 0 ? null : spec.substring(colon + 1);
            if ("itemclass".equals(kind)) {
                type.addProperty(new ItemClassProp(name, target));
            } else if ("itemclasstype".equals(kind)) {
                type.addProperty(new ItemClassTypeProp(name));
            } else {
                type.addProperty(new DynamicProperty(name, kind, target));
            }
        }
    }
}
