// Stand-in for the host platform: a filter's rows of field, compare type and values (the JSON form in README).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private List<Object> value = new ArrayList<>();

        public String getFieldName() {
            return fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public List<Object> getValue() {
            return value;
        }
    }
}
