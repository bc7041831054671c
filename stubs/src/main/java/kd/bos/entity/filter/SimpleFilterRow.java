// Stand-in for the host platform: one row of a filter condition, only the members this module calls.
package kd.bos.entity.filter;

public class SimpleFilterRow {

    /** The field, as named in the entity ("field", or "entry.field"). */
    private String fieldName;
    /** "=", "!=", ">", ">=", "<", "<=", "like", "isnull" or "isnotnull". */
    private String compareType;
    private String value;
    /** "AND" (the default) or "OR": how the row joins the previous one. */
    private String logic;

    public SimpleFilterRow() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
