package cn.galvevio.mb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import cn.galvevio.api.commons.cache.driver.VikaCacheClient;
import cn.galvevio.mb.FilterFlags;
import cn.galvevio.mb.exception.ExcepFactor;

/**
 * The small rules: flag parsing, error codes, day and week numbers, staged stop, factories.
 */
public class RulesTest {

    @Test
    public void filterFlagsParse() {
        // " First:1" still sets remindFirst despite the leading space and capital. "black:1:1" and
        // "quota:yes" leave those flags false, an unknown key does not throw, and an empty string
        // leaves quota needed.
        FilterFlags flags = new FilterFlags(" Limit : 0, First:1, black:1:1, quota:yes, bogus:1");
        assertFalse(flags.isCheckLimit());
        assertTrue(flags.isRemindFirst());
        assertFalse(flags.isCheckBlack());
        assertFalse(flags.isNeedQuota());
        assertTrue(flags.isCheckBlock());
        assertFalse(flags.isCheckSubScribe());
        assertTrue(new FilterFlags("").isNeedQuota());
    }

    @Test
    public void errorCodesTellTheErrorsApart() throws Exception {
        HashMap<Integer, String> codes = new HashMap<Integer, String>();
        for (Field field : ExcepFactor.class.getFields()) {
            if (field.getType() == ExcepFactor.class) {
                int code = ((ExcepFactor) field.get(null)).getErrorCode();
                // put returns the name already stored under that code, so null proves each code is
                // new; two constants sharing a code fail here with the first one's name.
                assertEquals(null, codes.put(code, field.getName()));
            }
        }
    }

    @Test
    public void dateUtilDaysWeeksAndFormats() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000, Calendar.JANUARY, 3, 10, 0);
        // Day numbers count from 2000-01-01 local time, so January 3 is day 2. Days 1 and 2 are
        // the Sunday and the Monday, giving weeks 0 and 1.
        assertEquals(2, DateUtil.getDay(c.getTimeInMillis()));
        // Shifting the seconds left 22 bits gives a value that getStr turns into the same day
        // number as text.
        assertEquals("2", DateUtil.getStr((c.getTimeInMillis() / 1000) << 22));
        assertEquals(0, DateUtil.getWeek(1));
        assertEquals(1, DateUtil.getWeek(2));
        assertEquals(DateUtil.getDay(System.currentTimeMillis()), DateUtil.getDay());
        assertEquals("2000-01-03 10:00:00", DateUtil.timeConverter(c.getTimeInMillis()));
        assertEquals("2000-01-03 10:00", DateUtil.timeSecondeConverter(c.getTimeInMillis()));
        c.set(2026, Calendar.DECEMBER, 18, 10, 0);
        long friday = c.getTimeInMillis();
        // December 18 2026 is a Friday. Since day 0 is a Saturday, its day number D has D % 7 ==
        // 6, so (D + 5) % 7 is 4 and Monday is D - 4, which is December 14.
        short[] week = Util.getWeekDayNum(friday);
        assertEquals(Util.getDayNum(friday), week[1]);
        c.set(2026, Calendar.DECEMBER, 14, 23, 0);
        assertEquals(Util.getDayNum(c.getTimeInMillis()), week[0]);
        c.set(2026, Calendar.DECEMBER, 1, 0, 30);
        // getMonthDay1 uses noon of the 1st, so any time on December 1 gives the same day number.
        assertEquals(Util.getDayNum(c.getTimeInMillis()), Util.getMonthDay1(friday));

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            DateUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().split("\n")[0].startsWith("Tue Feb 01 00:00:00"));
    }

    /** Run in its own JVM, since SafeStopThread.off() ends the process. */
    public static void main(String[] args) throws Exception {
        for (final int level : new int[] { 1, 0 }) {
            new SafeStopThread(level) {
                // volatile lets the walking thread see the flag that stopHandle sets from the
                // stopping thread.
                volatile boolean stop;

                @Override
                public void stopHandle() {
                    System.out.println("stop " + level);
                    stop = true;
                }

                @Override
                public void walk() {
                    while (!stop) {
                        Thread.yield();
                    }
                    System.out.println("done " + level);
                }
            }.start();
        }
        SafeStopThread.off();
    }

    @Test
    public void safeStopThreadStopsLevelByLevel() throws Exception {
        // Uses the same java binary and classpath; stderr is merged, so a stack trace would break
        // the expected lines.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), RulesTest.class.getName()).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        for (int b; (b = in.read()) >= 0;) {
            buf.write(b);
        }
        assertEquals(0, p.waitFor());
        // Level 0 is stopped and finishes walking before level 1 is asked to stop, though level 1
        // started first. Exit code 0 is expected from the process that off() ends.
        assertEquals(Arrays.asList("stop 0", "done 0", "stop 1", "done 1"), Arrays.asList(buf.toString().trim().split("\n")));
    }

    @Test
    public void redisMetaFactoryNeedsThisHostInTheMeta() {
        RedisMetaFactory factory = new RedisMetaFactory();
        factory.setMeta(new HashMap<String, String>());
        try {
            factory.getlocalRedisAddrList();
            fail();
        } catch (Exception e) {
            assertEquals("Can't find local redis", e.getMessage());
        }
    }

    @Test
    public void factoriesBuildOnePerEntry() {
        List<RedisClient> clients = new RedisClientFactory().createRedisClients("127.0.0.1,127.0.0.1", 6379);
        assertEquals(2, clients.size());
        clients.get(0).set("factory_test", "1");
        assertEquals("1", clients.get(1).get("factory_test"));
        assertEquals(Arrays.asList("127.0.0.1:6379"), clients.get(1).getServerList());

        ListFactory lists = new ListFactory();
        assertEquals(Arrays.asList("a", "b", "c"), lists.createStringList("a|b|c", "\\|"));
        List<VikaCacheClient> caches = lists.createVikaCacheClientList("127.0.0.1:11211", ",", 1, 2, false);
        assertTrue(caches.get(0).set("factory_test", "2"));
        assertEquals("2", caches.get(0).get("factory_test"));

        // The two trailing empty entries yield no params, leaving three.
        assertEquals(3, new ConnectionParamFactory().createConnectionParams("a,b,c,,", 80, "/x", 100).size());
    }
}
