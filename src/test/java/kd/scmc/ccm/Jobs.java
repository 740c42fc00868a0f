/*
 * Test harness that hands a scenario to the host Runner. run parses the scenario, loads base.json
 * and appends each scenario entity's records after the base records of the same entity. It puts
 * the merged map back as data, runs it with console output discarded and returns the final
 * operation's result. find then reads records that the run left in the DataStore, so every
 * scenario starts from base.json's records.
 */
package kd.scmc.ccm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.OperationRunner;
import kd.bos.host.Runner;

/**
 * Runs a job as the host does: the scenario's data on top of base.json, then its operations through
 * the runner, with the plug-ins and validators the metadata names.
 */
public final class Jobs {
    private static final Gson GSON = new Gson();

    private Jobs() {
    }

    /** Runs the scenario; returns the last operation's result. */
    @SuppressWarnings("unchecked")
    public static OperationRunner.Result run(String scenarioJson) {
        Map<String, Object> scenario = GSON.fromJson(scenarioJson, Map.class);
        Map<String, List<Object>> data = GSON.fromJson(base(), Map.class);
        ((Map<String, List<Object>>) scenario.getOrDefault("data", Map.of()))
                .forEach((entity, records) -> data.computeIfAbsent(entity, k -> new ArrayList<>()).addAll(records));
        scenario.put("data", data);
        List<OperationRunner.Result> results = Runner.run(GSON.toJson(scenario),
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        return results.get(results.size() - 1);
    }

    public static DynamicObject find(String entity, Object pk) {
        return DataStore.find(entity, pk);
    }

    private static String base() {
        try (InputStream in = Jobs.class.getResourceAsStream("/base.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
