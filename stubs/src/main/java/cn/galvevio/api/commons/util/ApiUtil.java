package cn.galvevio.api.commons.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's API helpers: only formatDate, which gives defaultValue for a null
 * date.
 */
public class ApiUtil {

    public static String formatDate(Date date, String defaultValue) {
        if (date == null) {
            return defaultValue;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
