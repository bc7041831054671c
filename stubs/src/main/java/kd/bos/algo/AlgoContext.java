// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo;

/** Scope for data sets created during a step. In memory there is nothing to release, so close() does nothing. */
public class AlgoContext implements AutoCloseable {

    AlgoContext() {
    }

    @Override
    public void close() {
    }
}
