// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

/** Column names and types of a {@link DataSet}. Names are case-sensitive; with duplicates the first wins. */
public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> indexByName = new HashMap<String, Integer>();

    public RowMeta(String[] fieldNames, DataType[] types) {
        if (fieldNames.length != types.length) {
            throw new IllegalArgumentException(fieldNames.length + " field names but " + types.length + " types");
        }
        fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new Field(fieldNames[i], types[i]);
            if (!indexByName.containsKey(fieldNames[i])) {
                indexByName.put(fieldNames[i], i);
            }
        }
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** Column position of the name, or -1. */
    int indexOf(String name) {
        Integer index = indexByName.get(name);
        return index == null ? -1 : index;
    }

    int indexOfRequired(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("No column '" + name + "' in data set; columns are "
                    + java.util.Arrays.toString(getFieldNames()));
        }
        return index;
    }

    int size() {
        return fields.length;
    }
}
