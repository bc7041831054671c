// Stand-in for the host platform: the logger factory, writing through java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return logger::info;
    }
}
