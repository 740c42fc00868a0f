// Stand-in for the host platform: the field holding the entity number of an item-class reference.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassTypeProp extends DynamicProperty {
    public ItemClassTypeProp(String name) {
        super(name, "itemclasstype", null);
    }
}
