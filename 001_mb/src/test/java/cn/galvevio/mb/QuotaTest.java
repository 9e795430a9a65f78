/*
 * Drives quota counters through the nodeService and nodeQuotaService beans against Redis: a hash
 * under the uid string holds per-user fields, and pair keys on the cell client that cellHelper
 * picks for a fan hold per-fan counts. Tests open users with AccountTest.openWithVid and then
 * write Redis fields directly to stage each case. activeStatusAsksTheFileServers also uses
 * TestEnv.requests and TestEnv.replies, which record and answer the calls sent to the file
 * servers.
 */
package cn.galvevio.mb;

import static cn.galvevio.mb.AccountTest.expect;
import static cn.galvevio.mb.AccountTest.openWithVid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.module.QuotaRedisData;
import cn.galvevio.mb.service.NodeQuotaService;
import cn.galvevio.mb.service.NodeService;
import cn.galvevio.mb.storage.UserStorage;
import cn.galvevio.mb.util.RedisClient;
import cn.galvevio.mb.util.SwitchController;
import cn.galvevio.mb.util.Util;

/**
 * Quota, ping-pong counters, active status, send limits, cell progress and times through the
 * nodeService and nodeQuotaService beans.
 */
public class QuotaTest {

    private NodeService node;
    private NodeQuotaService quota;
    private RedisClient redis;
    private long uid;

    @Before
    public void setUp() {
        node = TestEnv.bean("nodeService");
        quota = TestEnv.bean("nodeQuotaService");
        redis = TestEnv.bean("redisClient");
        uid = TestEnv.newUid();
    }

    /**
     * The pair key needs uid's vid, so it is only usable after openWithVid.
     */
    private String pairKey(long fan) {
        return QuotaRedisData.getKey((UserStorage) TestEnv.bean("userStorage"), uid, fan);
    }

    private RedisClient cell(long fan) {
        return ((CellHelper) TestEnv.bean("cellHelper")).getCellRedisClient(fan);
    }

    @Test
    public void businessQuotaAddsAndConsumes() {
        // Quota changes need an opened user with a vid.
        expect(ExcepFactor.E_SERVICE_UNACCESS, () -> node.changeQuota(uid, 5, 0));
        openWithVid(node, uid);
        assertEquals("{\"uid\":" + uid + ",\"amount\":10,\"result\":true}", node.changeQuota(uid, 10, 0));
        assertEquals("{\"uid\":" + uid + ",\"amount\":4,\"result\":true}", node.changeQuota(uid, 4, 1));
        // Action 0 adds 10, action 1 takes 4 leaving 6; taking 8 fails with quota_needed 2, yet
        // field q then reads -2, so the 8 was still subtracted.
        assertEquals("{\"uid\":" + uid + ",\"amount\":8,\"result\":false,\"quota_needed\":2}", node.changeQuota(uid, 8, 1));
        assertEquals("-2", redis.hget(String.valueOf(uid), "q"));
        assertEquals("{\"uid\":" + uid + ",\"business\":-2}", node.queryQuotaAmount(uid, 0));
        cell(77).set(pairKey(77) + ".P", "6");
        // Given a fan uid, the answer adds that pair's .P ping-pong counter.
        assertEquals("{\"uid\":" + uid + ",\"business\":-2,\"pingpong\":6}", node.queryQuotaAmount(uid, 77));
    }

    @Test
    public void pingPongAddConsumeReadClear() {
        openWithVid(node, uid);
        // Action 1 adds 3 to each fan's pair counter with no failures.
        assertEquals("{\"uid\":" + uid + ",\"fail_uids\":\"\",\"action\":1}", node.addPingPang(uid, Arrays.asList(5L, 9L), 3, 1));
        cell(9).set(pairKey(9) + ".P", "1");
        // Taking 2 leaves fan 5 at 1; fan 9, set to 1 beforehand, cannot cover 2, is listed in
        // fail_uids and keeps its 1.
        assertEquals("{\"uid\":" + uid + ",\"fail_uids\":\"9,\",\"action\":2}", node.consumePingPang(uid, Arrays.asList(5L, 9L), 2, 2));
        assertEquals("1", cell(5).get(pairKey(5) + ".P"));
        assertEquals("1", cell(9).get(pairKey(9) + ".P"));

        cell(5).set(pairKey(5) + ".P", "150");
        // A stored 150 is reported and written back as 100, and adding 3 afterwards leaves 100, so
        // 100 is the cap.
        assertEquals("{\"uid\":" + uid + ",\"fansuid\":5,\"amount\":100,\"action\":3}", node.getPingPang(uid, 5, 3));
        assertEquals("100", cell(5).get(pairKey(5) + ".P"));
        node.addPingPang(uid, Arrays.asList(5L), 3, 1);
        assertEquals("100", cell(5).get(pairKey(5) + ".P"));
        assertTrue(quota.clearPingPong(uid, 5));
        assertEquals("0", cell(5).get(pairKey(5) + ".P"));
        // uid + 1 was never opened, so it has no pair key.
        expect(ExcepFactor.E_SERVICE_UNACCESS, () -> node.getPingPang(uid + 1, 5, 3));
    }

    /**
     * Drains TestEnv.requests while counting /file/refresh calls, so each count covers only what
     * was sent since the last drain.
     */
    private static int refreshes() {
        int n = 0;
        for (String[] r; (r = TestEnv.requests.poll()) != null;) {
            n += r[0].equals("/file/refresh") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void activeStatusAsksTheFileServers() throws Exception {
        openWithVid(node, uid);
        long now = System.currentTimeMillis();
        String key = String.valueOf(uid);
        // ud, the time read as type 1 by getRegisTime, one second old: status 0.
        redis.hset(key, "ud", String.valueOf(now - 1000));
        TestEnv.requests.clear();
        assertEquals("{\"uid\":" + uid + ",\"status\":0}", node.activeStatuesCheck(uid, "x"));

        // ud two days old but p recent: status 1 with no refresh sent.
        redis.hset(key, "ud", String.valueOf(now - 2 * 86400000L));
        redis.hset(key, "p", String.valueOf(now - 1000));
        assertEquals("{\"uid\":" + uid + ",\"status\":1}", node.activeStatuesCheck(uid, "x"));
        assertEquals(0, refreshes());

        // Both times old: status 1 and exactly one refresh, whose parameters are uid=<uid>.
        redis.hset(key, "p", String.valueOf(now - 2 * 86400000L));
        assertEquals("{\"uid\":" + uid + ",\"status\":1}", node.activeStatuesCheck(uid, "x"));
        assertEquals("uid=" + uid, TestEnv.request("/file/refresh")[2]);
        assertEquals(0, refreshes());

        // A reply of 0 makes three refresh calls in all; finally restores reply 1 for later tests.
        TestEnv.replies.put("/file/refresh", "0");
        try {
            assertEquals("{\"uid\":" + uid + ",\"status\":1}", node.activeStatuesCheck(uid, "x"));
            assertEquals(3, refreshes());
        } finally {
            TestEnv.replies.put("/file/refresh", "1");
        }

        // With the file-system switch off, uid + 1 gets status 0; the switch is static, so finally
        // turns it back on.
        SwitchController.fileSystemController.set(false);
        try {
            assertEquals("{\"uid\":" + (uid + 1) + ",\"status\":0}", node.activeStatuesCheck(uid + 1, "x"));
        } finally {
            SwitchController.fileSystemController.set(true);
        }
    }

    @Test
    public void fansLimitByDayWeekAndMonth() {
        // A uid not yet opened gives null.
        assertNull(quota.checkFansLimit(uid, 5));
        openWithVid(node, uid);
        long now = System.currentTimeMillis();
        short today = Util.getDayNum(now);
        // L:3 stamped with today's day number counts 3 sends against the limit 10, leaving 7;
        // stamped with yesterday the count is stale and all 10 are free.
        cell(5).set(pairKey(5), "L:3,M:" + today);
        FansLimit limit = quota.checkFansLimit(uid, 5);
        assertEquals(7, limit.getDmNumCanBeSend());
        assertEquals(10, limit.getCircleLimit());
        cell(5).set(pairKey(5), "L:3,M:" + (today - 1));
        assertEquals(10, quota.checkFansLimit(uid, 5).getDmNumCanBeSend());

        // Unit 1 compares the stamp with the first value of getWeekDayNum and unit 2 with
        // getMonthDay1; L:10 against a limit of 10 leaves 0.
        node.setFlowLimit(uid, 10, 1);
        cell(5).set(pairKey(5), "L:4,M:" + Util.getWeekDayNum(now)[0]);
        assertEquals(6, quota.checkFansLimit(uid, 5).getDmNumCanBeSend());
        cell(5).set(pairKey(5), "L:4,M:" + (Util.getWeekDayNum(now)[0] - 1));
        assertEquals(10, quota.checkFansLimit(uid, 5).getDmNumCanBeSend());

        node.setFlowLimit(uid, 10, 2);
        cell(5).set(pairKey(5), "L:4,M:" + Util.getMonthDay1(now));
        assertEquals(6, quota.checkFansLimit(uid, 5).getDmNumCanBeSend());
        cell(5).set(pairKey(5), "L:10,M:" + Util.getMonthDay1(now));
        assertEquals(0, quota.checkFansLimit(uid, 5).getDmNumCanBeSend());
        cell(5).set(pairKey(5), "L:4,M:" + (Util.getMonthDay1(now) - 1));
        assertEquals(10, quota.checkFansLimit(uid, 5).getDmNumCanBeSend());
    }

    @Test
    public void nonfansLimitChecksAndCounts() {
        String key = String.valueOf(uid);
        // sl is the limit and slu its unit; updateNonfansLimit records today's day number in usd
        // and counts sends in usn.
        redis.hset(key, "sl", "2");
        redis.hset(key, "slu", "0");
        Map<String, String> limit = quota.getNonfansLimit(uid);
        assertEquals("2", limit.get("sl"));
        assertTrue(quota.checkNonfansLimit(limit));
        quota.updateNonfansLimit(uid, limit);
        assertEquals(String.valueOf(Util.getDayNum(System.currentTimeMillis())), redis.hget(key, "usd"));
        assertEquals("1", redis.hget(key, "usn"));
        quota.updateNonfansLimit(uid, quota.getNonfansLimit(uid));
        assertEquals("2", redis.hget(key, "usn"));
        final Map<String, String> full = quota.getNonfansLimit(uid);
        // Two sends today reach sl 2 and fail; moving usd to day 1 makes the count stale, so the
        // check passes again.
        expect(ExcepFactor.E_NONFANS_LIMIT, () -> quota.checkNonfansLimit(full));
        full.put("usd", "1");
        assertTrue(quota.checkNonfansLimit(full));

        // A missing sl or slu, or slu 3, is refused with E_NONFANS_NOT_ALLOWED, a different factor
        // from reaching the limit.
        for (String[] bad : new String[][] { { "sl", null }, { "slu", null }, { "slu", "3" } }) {
            final Map<String, String> m = new HashMap<String, String>(full);
            m.put(bad[0], bad[1]);
            expect(ExcepFactor.E_NONFANS_NOT_ALLOWED, () -> quota.checkNonfansLimit(m));
        }
    }

    @Test
    public void cellProgressReadAndRemove() {
        // Progress for the order, whose id equals uid here, is a hash on one cell client with
        // fields qa, qc, n, c and ct; ct is stored in seconds and read back in milliseconds,
        // 1700000000 giving 1700000000000.
        RedisClient client = cell(1);
        String order = String.valueOf(uid);
        // With no hash yet the answer is null rather than empty progress.
        assertNull(quota.getCellProgress(uid, uid, client));
        client.hset(order, "qa", "10");
        client.hset(order, "qc", "4");
        client.hset(order, "n", "3");
        client.hset(order, "c", "1");
        client.hset(order, "ct", "1700000000");
        OrderCellProgress p = quota.getCellProgress(uid, uid, client);
        assertEquals(10, p.getQuotaAmount());
        assertEquals(4, p.getQuotaConsumed());
        assertEquals(3, p.getNumSucc());
        assertTrue(p.isComplete());
        assertEquals(1700000000000L, p.getCompleteTime());
        assertTrue(quota.removeCellProgress(uid, uid, client));
        assertNull(quota.getCellProgress(uid, uid, client));
    }

    @Test
    public void timesAreWrittenAndRead() {
        // setLastActiveTime writes field a and setLastPayTime field d of the uid's hash.
        quota.setLastActiveTime(uid, 11L);
        quota.setLastPayTime(uid, 12L);
        assertEquals("11", redis.hget(String.valueOf(uid), "a"));
        assertEquals("12", redis.hget(String.valueOf(uid), "d"));
        redis.hset(String.valueOf(uid), "ud", "13");
        redis.hset(String.valueOf(uid), "p", "14");
        // getRegisTime reads ud for type 1 and p for type 2; any other type gives 0.
        assertEquals(13, quota.getRegisTime(uid, 1));
        assertEquals(14, quota.getRegisTime(uid, 2));
        assertEquals(0, quota.getRegisTime(uid, 3));
        assertNotNull(quota.getNonfansLimit(uid));
    }
}
