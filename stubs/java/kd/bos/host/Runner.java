// Stand-in for the host platform: the start. Runs a scenario file: seeds the store and the app parameters,
// runs each operation as the host does, prints its messages, then prints the asked entities' records.
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class Runner {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL)
            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public static void main(String[] args) throws IOException {
        run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), System.out);
    }

    /** Runs a scenario on a fresh store; returns each operation's result in order. */
    @SuppressWarnings("unchecked")
    public static List<OperationRunner.Result> run(String scenarioJson, PrintStream out) {
        Map<String, Object> scenario = GSON.fromJson(scenarioJson, Map.class);
        DataStore.clear();
        AppParams.clear();
        ScriptStore.clear();
        ((Map<String, Object>) scenario.getOrDefault("params", Map.of())).forEach(AppParams::set);
        ((Map<String, Map<String, String>>) scenario.getOrDefault("scripts", Map.of())).forEach(ScriptStore::put);
        ((Map<String, List<Map<String, Object>>>) scenario.getOrDefault("data", Map.of())).forEach((entity, records) -> {
            for (Map<String, Object> record : records) {
                DataStore.save(build(entity, record));
            }
        });
        List<OperationRunner.Result> results = new ArrayList<>();
        for (Map<String, Object> operation : (List<Map<String, Object>>) scenario.getOrDefault("operations", List.of())) {
            String entity = (String) operation.get("entity");
            String key = (String) operation.get("operation");
            List<DynamicObject> bills = new ArrayList<>();
            for (Object id : (List<Object>) operation.getOrDefault("ids", List.of())) {
                bills.add(DataStore.find(entity, id));
            }
            for (Map<String, Object> data : (List<Map<String, Object>>) operation.getOrDefault("data", List.of())) {
                DynamicObject bill = build(entity, data);
                if (bill.getLong("id") == 0) {
                    bill.set("id", DataStore.newId());
                }
                bills.add(bill);
            }
            OperationRunner.Result result = OperationRunner.run(entity, key, bills.toArray(new DynamicObject[0]));
            out.println("== " + entity + " " + key + ": " + (result.ok ? "done" : "stopped"));
            for (String[] message : result.messages) {
                out.println("  [" + message[0] + "] " + message[1] + ": " + message[2]);
            }
            results.add(result);
        }
        for (String entity : (List<String>) scenario.getOrDefault("print", List.of())) {
            out.println("== " + entity);
            for (Object pk : DataStore.keys(entity)) {
                out.println("  " + GSON.toJson(new java.util.TreeMap<>(DataStore.find(entity, pk).toStored())));
            }
        }
        return results;
    }

    private static DynamicObject build(String entity, Map<String, Object> values) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return DynamicObject.fromStored(type, values);
    }
}
