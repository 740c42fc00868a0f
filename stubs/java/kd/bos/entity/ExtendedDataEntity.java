// Stand-in for the host platform: a bill as validators see it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** billno where the entity has one, else number */
    public String getBillNo() {
        String field = dataEntity.getDynamicObjectType().getProperty("billno") != null ? "billno" : "number";
        return dataEntity.getDynamicObjectType().getProperty(field) == null ? "" : dataEntity.getString(field);
    }
}
