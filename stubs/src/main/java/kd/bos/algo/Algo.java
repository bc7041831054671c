// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Factory for in-memory data sets. */
public class Algo {

    private Algo() {
    }

    /** The key only names the caller on the host platform; it is ignored here. */
    public static Algo create(String key) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    /** A data set over copies of the given rows; each array holds one row's values by column position. */
    public DataSet createDataSet(List<Object[]> rows, RowMeta meta) {
        int width = meta.getFieldNames().length;
        List<Object[]> copy = new ArrayList<Object[]>(rows.size());
        for (Object[] row : rows) {
            if (row == null || row.length != width) {
                throw new IllegalArgumentException("Row has " + (row == null ? 0 : row.length)
                        + " values but the RowMeta has " + width + " fields");
            }
            copy.add(row.clone());
        }
        return new DataSet(meta, copy);
    }
}
