// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo;

public enum JoinType {
    INNER,
    LEFT
}
