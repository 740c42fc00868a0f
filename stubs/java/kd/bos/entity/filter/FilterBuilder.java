// Stand-in for the host platform: turns a filter condition into a QFilter of its rows joined with AND.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Here the entity type is ignored and rows always join with AND, unlike the real builder, which
 * also honours OR and brackets.
 */
public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            boolean in = "in".equalsIgnoreCase(row.getCompareType());
            QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), in ? row.getValue() : row.getValue().get(0));
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
