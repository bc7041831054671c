// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A join being built: on(...) adds key pairs (all must match), select(...) picks the output
 * columns, finish() builds the result from the rows neither side has handed out yet.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<int[]> keys = new ArrayList<int[]>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[] {left.getRowMeta().indexOfRequired(leftField), right.getRowMeta().indexOfRequired(rightField)});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields.clone();
        this.rightFields = rightFields.clone();
        return this;
    }

    /**
     * For each left row in order, one result row per matching right row in order (selected left
     * columns, then selected right columns); LEFT also keeps unmatched left rows with nulls on the
     * right. Keys compare as in DataSet.filter; a null key never matches. Without select(), all
     * columns of both sides are taken.
     */
    public DataSet finish() {
        if (keys.isEmpty()) {
            throw new IllegalStateException("join needs at least one on(leftField, rightField)");
        }
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        String[] leftNames = leftFields != null ? leftFields : leftMeta.getFieldNames();
        String[] rightNames = rightFields != null ? rightFields : rightMeta.getFieldNames();
        int[] leftColumns = DataSet.indexes(leftMeta, leftNames);
        int[] rightColumns = DataSet.indexes(rightMeta, rightNames);

        String[] names = Arrays.copyOf(leftNames, leftNames.length + rightNames.length);
        System.arraycopy(rightNames, 0, names, leftNames.length, rightNames.length);
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < leftColumns.length; i++) {
            types[i] = leftMeta.getFields()[leftColumns[i]].getDataType();
        }
        for (int i = 0; i < rightColumns.length; i++) {
            types[leftColumns.length + i] = rightMeta.getFields()[rightColumns[i]].getDataType();
        }

        List<Object[]> rightRows = right.remainingRows();
        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] l : left.remainingRows()) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                if (matches(l, r)) {
                    matched = true;
                    out.add(combine(l, leftColumns, r, rightColumns));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(combine(l, leftColumns, null, rightColumns));
            }
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    private boolean matches(Object[] l, Object[] r) {
        for (int[] key : keys) {
            Object a = l[key[0]];
            Object b = r[key[1]];
            if (a == null || b == null || DataSet.compareValues(a, b) != 0) {
                return false;
            }
        }
        return true;
    }

    private static Object[] combine(Object[] l, int[] leftColumns, Object[] r, int[] rightColumns) {
        Object[] values = new Object[leftColumns.length + rightColumns.length];
        for (int i = 0; i < leftColumns.length; i++) {
            values[i] = l[leftColumns[i]];
        }
        for (int i = 0; i < rightColumns.length; i++) {
            values[leftColumns.length + i] = r == null ? null : r[rightColumns[i]];
        }
        return values;
    }
}
