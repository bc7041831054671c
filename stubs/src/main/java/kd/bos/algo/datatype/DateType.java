// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    public DateType() {
        super(Date.class);
    }
}
