/*
 * A thin pass-through over the platform's load, query, save and delete helpers, so callers go
 * through one object. No method adds logic beyond turning a single object or a collection into the
 * array the helper expects.
 */
package kd.scmc.ccm.common.util;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据读写门面
 */
public class OrmFacade {

	public DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return BusinessDataServiceHelper.load(pks, type);
	}

	public DynamicObject[] load(String entity, String selector, QFilter[] filters) {
		return BusinessDataServiceHelper.load(entity, selector, filters);
	}

	public DynamicObject loadSingle(Object pk, String entity) {
		return BusinessDataServiceHelper.loadSingle(pk, entity);
	}

	public DynamicObject loadSingleFromCache(Object pk, String entity) {
		return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
	}

	public DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
		return QueryServiceHelper.query(entity, selector, filters);
	}

	public void save(DynamicObject dataEntity) {
		// A single object is wrapped in a one-element array.
		SaveServiceHelper.save(new DynamicObject[] { dataEntity });
	}

	public void save(Collection<DynamicObject> dataEntities) {
		// The collection is copied into an array; an empty collection is passed on as an empty
		// array.
		SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
	}

	public void delete(DynamicObjectType type, Collection<?> pks) {
		// The primary keys are passed as an Object array in the collection's iteration order.
		DeleteServiceHelper.delete(type, pks.toArray());
	}
}
