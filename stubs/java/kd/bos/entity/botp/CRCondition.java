// Stand-in for the host platform: a stored filter condition (the JSON form in README).
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

public class CRCondition {
    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    /** The condition as formula text over the entity's fields; "" when it has no rows. */
    public String buildFullFormula(MainEntityType entityType) {
        FilterBuilder builder = new FilterBuilder(entityType, filterCondition);
        builder.buildFilter();
        QFilter filter = builder.getQFilter();
        return filter == null ? "" : filter.toString();
    }
}
