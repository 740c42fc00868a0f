// Stand-in for the host platform: a query condition ("=" or "in"), joined with AND.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean match(DynamicObject record) {
        if (!matchOwn(record, property)) {
            return false;
        }
        return ands.stream().allMatch(filter -> filter.match(record));
    }

    /** An entry field matches when any row matches. */
    private boolean matchOwn(DynamicObject record, String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = record.getDynamicObjectType().getProperty(name.substring(0, dot));
            if (head != null && "entry".equals(head.getKind())) {
                return record.getDynamicObjectCollection(head.getName()).stream()
                        .anyMatch(row -> matchOwn(row, name.substring(dot + 1)));
            }
        }
        Object actual = record.get(name);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if ("in".equals(cp)) {
            for (Object expected : values()) {
                if (same(actual, expected)) {
                    return true;
                }
            }
            return false;
        }
        if ("=".equals(cp)) {
            return same(actual, value);
        }
        // Only "=" and "in" are matched in this stub, and any other compare type throws
        // UnsupportedOperationException, whereas the platform's QFilter also takes comparisons
        // such as ">" or "like".
        throw new UnsupportedOperationException("Compare type " + cp);
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(Collectors.toList());
        }
        return List.of(value);
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (expected instanceof Boolean) {
            expected = (Boolean) expected ? "1" : "0";
            actual = actual instanceof Boolean ? ((Boolean) actual ? "1" : "0") : actual;
        }
        if (actual instanceof Number || expected instanceof Number) {
            try {
                return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return actual.equals(expected);
    }

    private static String text(Object value) {
        return value instanceof Number || value instanceof Boolean ? value.toString() : "'" + value + "'";
    }

    @Override
    public String toString() {
        String own = "in".equals(cp)
                ? property + " IN (" + values().stream().map(QFilter::text).collect(Collectors.joining(",")) + ")"
                : property + " " + cp + " " + text(value);
        if (ands.isEmpty()) {
            return own;
        }
        StringBuilder text = new StringBuilder("(").append(own).append(")");
        for (QFilter filter : ands) {
            text.append(" AND (").append(filter).append(")");
        }
        return text.toString();
    }
}
