package cn.galvevio.api.commons.util;

/**
 * Stand-in for the platform's id helper. Ids here carry their creation time, in seconds, above
 * the low 22 bits.
 */
public class UuidHelper {

    public static long getTimeFromId(long id) {
        return id >>> 22;
    }
}
