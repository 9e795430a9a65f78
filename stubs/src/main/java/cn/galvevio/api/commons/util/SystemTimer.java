package cn.galvevio.api.commons.util;

/**
 * Stand-in for the platform's clock.
 */
public class SystemTimer {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
