// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    public LongType() {
        super(Long.class);
    }
}
