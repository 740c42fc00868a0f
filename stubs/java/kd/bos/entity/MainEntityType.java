// Stand-in for the host platform: an entity's metadata, with the plug-ins and validators of its operations.
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    /** operation key -> [plug-in class names, validator class names] */
    private final Map<String, List<List<String>>> operations = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public void addOperation(String operation, List<String> plugins, List<String> validators) {
        operations.put(operation, List.of(plugins, validators));
    }

    public List<List<String>> getOperation(String operation) {
        return operations.getOrDefault(operation, List.of(List.of(), List.of()));
    }
}
