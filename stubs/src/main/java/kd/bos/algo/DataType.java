// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo;

/** Column type of a {@link RowMeta}; it only records the Java class of the column's values. */
public class DataType {

    private final Class<?> javaType;

    public DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
