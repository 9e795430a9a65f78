package cn.galvevio.api.commons.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's shared API logger: static calls on one log4j logger named "api".
 */
public class ApiLogger {

    private static final Logger log = Logger.getLogger("api");

    public static boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public static void debug(Object msg) {
        log.debug(msg);
    }

    public static void info(Object msg) {
        log.info(msg);
    }

    public static void error(Object msg) {
        log.error(msg);
    }

    public static void error(Object msg, Throwable t) {
        log.error(msg, t);
    }
}
