// Stand-in for the host platform: a logger, only the members this module calls.
package kd.bos.logging;

public interface Log {

    void info(String message);
}
