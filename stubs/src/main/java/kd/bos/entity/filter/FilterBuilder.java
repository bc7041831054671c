// Stand-in for the host platform: turns a filter condition into a formula, only the members this module calls.
package kd.bos.entity.filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class FilterBuilder {

    private static final Set<String> OPERATORS = new HashSet<>(Arrays.asList("=", "!=", ">", ">=", "<", "<=", "like"));

    private final MainEntityType type;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /**
     * The condition as one formula in a one-element array, e.g.
     * {@code qty > 10 AND trim(EMPTY_TO_TEXT(remark, '')) != ''}; values that are not numbers (and
     * all like patterns) are quoted. "1 = 1" for a condition without rows.
     */
    public String[] buildFilterScript() {
        StringBuilder sb = new StringBuilder();
        if (condition != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                if (sb.length() > 0) {
                    sb.append(' ').append("OR".equalsIgnoreCase(trim(row.getLogic())) ? "OR" : "AND").append(' ');
                }
                sb.append(rowScript(row));
            }
        }
        return new String[]{sb.length() == 0 ? "1 = 1" : sb.toString()};
    }

    private String rowScript(SimpleFilterRow row) {
        String field = trim(row.getFieldName());
        if (!isField(field)) {
            throw new IllegalArgumentException("Unknown field in filter of " + type.getName() + ": " + field);
        }
        String compare = trim(row.getCompareType()).toLowerCase(Locale.ENGLISH);
        if (compare.equals("isnull") || compare.equals("isnotnull")) {
            return "trim(EMPTY_TO_TEXT(" + field + ", '')) " + (compare.equals("isnull") ? "=" : "!=") + " ''";
        } else if (!OPERATORS.contains(compare)) {
            throw new IllegalArgumentException("Unknown compare type in filter of " + type.getName() + ": " + compare);
        }
        String value = row.getValue() == null ? "" : row.getValue().trim();
        if (compare.equals("like") || !value.matches("-?\\d+(\\.\\d+)?")) {
            value = "'" + value.replace("'", "''") + "'";
        }
        return field + " " + compare + " " + value;
    }

    /**
     * Whether the entity has the field: a name, or a dotted path through entries; the part after a
     * basedata field (a field of the referenced entity) is not checked.
     */
    private boolean isField(String field) {
        String[] parts = field.split("\\.", -1);
        IDataEntityProperty prop = parts[0].isEmpty() ? null : type.findProperty(parts[0]);
        for (int i = 1; i < parts.length && prop != null && !(prop instanceof BasedataProp); i++) {
            prop = prop instanceof EntryProp ? findIn((EntryProp) prop, parts[i]) : null;
        }
        return prop != null;
    }

    private static IDataEntityProperty findIn(EntryProp entry, String name) {
        for (IDataEntityProperty prop : entry.getItemType().getProperties()) {
            if (prop.getName().equalsIgnoreCase(name)) {
                return prop;
            }
        }
        return null;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
