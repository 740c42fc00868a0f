// Stand-in for the host platform: one field of an entity, typed as its metadata JSON says.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    /** text, long, integer, decimal, date, boolean, ref, itemclass, itemclasstype, entry, raw */
    private final String kind;
    private final String name;
    /** the referenced entity (ref) or the field naming it (itemclass) */
    private final String target;

    public DynamicProperty(String name, String kind, String target) {
        this.name = name;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getTarget() {
        return target;
    }
}
