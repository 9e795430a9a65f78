package cn.galvevio.mb.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;

public class Util {

    public static long crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    /**
     * 高位在前，同 MyBytes.toBytes
     */
    public static byte[] long2bytes(long val) {
        return MyBytes.toBytes(val);
    }

    /**
     * The reverse of long2bytes: the first 8 bytes, high byte first.
     */
    public static long bytes2long(byte[] b) {
        long val = 0;
        for (int i = 0; i < 8; i++) {
            val = (val << 8) | (b[i] & 0xff);
        }
        return val;
    }

    /**
     * Splits on one character, keeping empty pieces: "a,,b" gives a, "" and b.
     */
    public static List<String> fastSplit(String str, char separator) {
        List<String> list = new ArrayList<String>();
        int start = 0;
        for (int i = str.indexOf(separator); i >= 0; i = str.indexOf(separator, start)) {
            list.add(str.substring(start, i));
            start = i + 1;
        }
        list.add(str.substring(start));
        return list;
    }

    /**
     * null or bad text gives 0.
     */
    public static int str2int(String str) {
        return str2int(str, 0);
    }

    public static int str2int(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long str2long(String str, long defaultValue) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static short str2short(String str, short defaultValue) {
        try {
            return Short.parseShort(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 天数，与 DateUtil.getDay() 同一刻度：从 2000-01-01 本地时间起
     */
    public static short getDayNum(long time) {
        return (short) DateUtil.getDay(time);
    }

    /**
     * {本周一, 当天, 本周日} 的天数；周一为一周的第一天。
     */
    public static short[] getWeekDayNum(long time) {
        short day = getDayNum(time);
        // Day 0 is a Saturday, so (day + 5) % 7 is 0 on a Monday.
        short monday = (short) (day - (day + 5) % 7);
        return new short[] { monday, day, (short) (monday + 6) };
    }

    /**
     * 当月1号的天数
     */
    public static short getMonthDay1(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Noon keeps a daylight-saving shift from moving the day.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        return getDayNum(calendar.getTimeInMillis());
    }

    public static String encodeUrl(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first max values, for logging.
     */
    public static List<Long> toList(long[] values, int max) {
        List<Long> list = new ArrayList<Long>();
        for (int i = 0; i < values.length && i < max; i++) {
            list.add(values[i]);
        }
        return list;
    }
}
