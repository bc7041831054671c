// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo;

/** One column of a {@link RowMeta}. */
public class Field {

    private final String name;
    private final DataType dataType;

    Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
