// Stand-in for the host platform: a reference whose entity is named by another field's value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {
    public ItemClassProp(String name, String typeField) {
        super(name, "itemclass", typeField);
    }
}
