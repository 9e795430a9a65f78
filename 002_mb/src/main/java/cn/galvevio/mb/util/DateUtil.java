/*
 * Gives day numbers counted from local midnight of 2000-01-01, and caches today's number. A timer
 * refreshes that cached value every minute, counting from the most recent midnight. getDay(long)
 * converts any millisecond time, getDay() returns the cached value, getWeek folds a day into a
 * week number, and getStr applies the same conversion to the time held in a message id. The class
 * initialiser parses the base date, starts the timer and sets the first value before any method
 * can run.
 */
package cn.galvevio.mb.util;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class DateUtil {

    /**
     * Timer task that recomputes today's day number. It runs on the timer thread, which is why the
     * value is kept in an AtomicInteger.
     */
    static class Task extends TimerTask {
        @Override
        public void run() {
            today.set(calToday());
            ApiLogger.info("Today new day: " + today.get());
        }
    }

    /**
     * Milliseconds of local midnight 2000-01-01 in the default time zone; this is the origin of
     * every day number.
     */
    private static long ZERO;
    /**
     * 86400000 = 24 * 60 * 60 * 1000, the milliseconds in one day.
     */
    private static final long MSPD = 86400000L;
    private static AtomicInteger today = new AtomicInteger(0);
    private static final Timer timer = new Timer();

    static {
        try {
            ZERO = new SimpleDateFormat("yyyy/MM/dd").parse("2000/01/01").getTime();
        } catch (Exception e) {
            ApiLogger.error("Today static error. " + e);
            // Without a base date no day number can be computed, so the JVM exits during class
            // loading.
            System.exit(1);
        }

        // The first run is set to midnight today, which has already passed, and the period is
        // 60000 ms.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date firstTime = calendar.getTime();
        timer.scheduleAtFixedRate(new Task(), firstTime, 1000 * 60);
        // Also set directly, so getDay() is correct before the timer's first run.
        today.set(calToday());
    }

    private static int calToday() {
        return getDay(System.currentTimeMillis());
    }

    /**
     * Day number of a time in milliseconds, on the same scale as getDay().
     */
    public static int getDay(long time) {
        // Integer division truncates toward zero, so every time within one day maps to the same
        // number; for example, noon on 2000-01-02 gives 1.
        return (int) ((time - ZERO) / MSPD);
    }

    /**
     * 获取当前的天数
     * @return
     */
    public static int getDay() {
        return today.get();
    }

    /**
     * 根据msgid获得已存在的天数
     * @return
     */
    public static String getStr(long msgid) {
        // Treats the id's time as seconds and multiplies by 1000 before doing the same day
        // calculation as getDay(long).
        return Long.toString(((UuidHelper.getTimeFromId(msgid) * 1000L) - ZERO) / MSPD);
    }

    public static void main(String[] args) {
        Calendar calendar = Calendar.getInstance();
        //2000-2-1
        calendar.set(Calendar.YEAR, 2000);
        // Calendar months are zero-based, so 1 is February, matching the comment above.
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        System.out.println(calendar.getTime());
        System.out.println(calendar.getTime().getTime());

        System.out.println(System.currentTimeMillis() - calendar.getTime().getTime());

    }

    /**
     * 获取当前周数
     * @return
     */
    public static short getWeek() {
        return getWeek(today.get());
    }

    /**
     * 获取周数
     * @return
     */
    public static short getWeek(int day) {
        // Adds 5 before dividing by 7, so days 0 and 1 are week 0, days 2 to 8 are week 1, and day
        // 9 starts week 2.
        return (short) ((day + 5) / 7);
    }

    public static String timeConverter(long systemTime) {
        // A new formatter is built for each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(systemTime));
    }

    public static String timeSecondeConverter(long systemTime) {
        // Minute precision: the output is yyyy-MM-dd HH:mm, with no seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(new Date(systemTime));
    }
}
