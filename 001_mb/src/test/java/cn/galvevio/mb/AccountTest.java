/*
 * Checks account handling on the nodeService bean against the test database, Redis and cache. Each
 * test starts from a fresh uid taken from TestEnv.newUid. The static helpers are shared with
 * QuotaTest and QuotaRedisDataTest. expect runs a call and requires an MbException carrying one
 * exact ExcepFactor. openWithVid brings a uid to the opened, verified, vid-holding state that the
 * quota tests need. column reads a field straight from the user table that TestEnv.table picks, so
 * assertions see what reached the database rather than what a cache answers.
 */
package cn.galvevio.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import cn.galvevio.api.commons.cache.MemcacheClient;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.user.service.LocalUserMappingService;
import cn.galvevio.mb.dao.UserDao;
import cn.galvevio.mb.dao.impl.UserDaoImpl;
import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.exception.MbException;
import cn.galvevio.mb.module.QuotaRedisData;
import cn.galvevio.mb.service.NodeService;
import cn.galvevio.mb.storage.OrderStorage;
import cn.galvevio.mb.storage.UserStorage;
import cn.galvevio.mb.util.RedisClient;

/**
 * Accounts through the nodeService bean: open, limits, reply type, edit-mode switches, reads,
 * logout and the fans-to-subscribe flags.
 */
public class AccountTest {

    private NodeService node;
    private long uid;

    @Before
    public void setUp() {
        node = TestEnv.bean("nodeService");
        uid = TestEnv.newUid();
    }

    /**
     * fail throws an AssertionError, which the catch does not take, so a call that returns
     * normally fails the test; any exception other than MbException also propagates, and
     * assertSame requires the very same factor object.
     */
    static void expect(ExcepFactor factor, Runnable call) {
        try {
            call.run();
            fail("expected " + factor);
        } catch (MbException e) {
            assertSame(factor, e.getExcepFactor());
        }
    }

    /** Opens uid and gives it a vid through setFlowLimit, as a verified user, and waits for its copy. */
    static void openWithVid(NodeService node, long uid) {
        node.open(uid);
        LocalUserMappingService mapping = TestEnv.bean("userMappingService");
        // setFlowLimit refuses unverified uids with E_NOT_VERIFIED_USER, as
        // setFlowLimitGivesAVidAndCopiesSubscriptions shows, so the uid is marked verified first.
        mapping.setVerifiedUids(new long[] { uid });
        // Amount 10 with unit 0 is the limit later tests read back, for example
        // readsAnswerFromStoredDataAndSettings expects limit.amount 10.
        node.setFlowLimit(uid, 10, 0);
        // initSubscribeRedisData runs in the background and ends by writing field s.
        RedisClient redis = TestEnv.bean("redisClient");
        // Polls at most 100 times at 20 ms, about two seconds; if s never appears the loop just
        // ends, so a slow copy shows up as a later assertion failure rather than here.
        for (int i = 0; i < 100 && redis.hget(String.valueOf(uid), "s") == null; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // InterruptedException is checked and the helper declares no throws, so it is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    private static int column(String column, long uid) {
        JdbcTemplate jt = TestEnv.bean("jdbcTemplate");
        // The column name is concatenated into the SQL, so callers pass only fixed column names;
        // the table comes from TestEnv.table so the query reaches the shard holding uid.
        return jt.queryForInt("select " + column + " from " + TestEnv.table("user_info_", uid) + " where uid=?", new Object[] { uid });
    }

    @Test
    public void openCreatesARowAndReopens() {
        String json = node.open(uid);
        assertTrue(json, json.startsWith("{\"uid\":" + uid + ",\"created_at\":\""));
        // A newly opened user has status 0; the second open of the same uid still answers
        // non-null, so reopening is accepted.
        assertEquals(0, column("status", uid));
        assertNotNull(node.open(uid));
        assertTrue(node.isUserExist(uid));
    }

    @Test
    public void setFlowLimitGivesAVidAndCopiesSubscriptions() throws Exception {
        node.open(uid);
        node.addSubscribe(uid, 7001, "r");
        node.addSubscribe(uid, 7002, "r");
        // Before verification setFlowLimit fails and must leave no vid behind.
        expect(ExcepFactor.E_NOT_VERIFIED_USER, () -> node.setFlowLimit(uid, 5, 1));
        assertFalse(node.isVidExist(uid));

        ((LocalUserMappingService) TestEnv.bean("userMappingService")).setVerifiedUids(new long[] { uid });
        String json = node.setFlowLimit(uid, 5, 1);
        assertTrue(json, json.startsWith("{\"uid\":" + uid + ",\"amount\":5,\"unit\":1,\"created_at\":"));
        assertTrue(node.isVidExist(uid));
        assertTrue(column("vid", uid) > 0);
        Limit limit = node.getUserInfo(uid).limit;
        assertEquals(5, limit.amount);
        assertEquals(1, limit.unit);

        RedisClient redis = TestEnv.bean("redisClient");
        // Waits up to 50 times 100 ms for field s to reach "2", which this test takes as the end
        // of the background subscription copy.
        for (int i = 0; i < 50 && !"2".equals(redis.hget(String.valueOf(uid), "s")); i++) {
            Thread.sleep(100);
        }
        assertEquals("2", redis.hget(String.valueOf(uid), "s"));
        CellHelper cells = TestEnv.bean("cellHelper");
        UserStorage users = TestEnv.bean("userStorage");
        // The copied subscription to 7001 appears as a .U entry on the Redis cell chosen for fan
        // 7001, under the pair key built from uid's vid.
        assertNotNull(cells.getCellRedisClient(7001).get(QuotaRedisData.getKey(users, uid, 7001) + ".U"));
        // subscribe_num is pulled out of the JSON with a regex; both subscriptions added before
        // the vid existed are counted.
        assertEquals(2, Integer.parseInt(node.getSubscribeNum(uid).replaceAll(".*\"subscribe_num\":(\\d+).*", "$1")));
    }

    @Test
    public void setCircleLimitNeedsAVid() {
        node.open(uid);
        // Without a vid setCircleLimit answers E_SERVICE_UNACCESS.
        expect(ExcepFactor.E_SERVICE_UNACCESS, () -> node.setCircleLimit(uid, 3, 2));
        openWithVid(node, uid);
        assertTrue(node.setCircleLimit(uid, 3, 2).contains("\"amount\":3,\"unit\":2"));
        assertEquals(3, node.getUserInfo(uid).subLimit.amount);
        assertEquals(2, node.getUserInfo(uid).subLimit.unit);
    }

    @Test
    public void setReplyTypeStoresIt() {
        node.open(uid);
        assertEquals("{\"uid\":" + uid + ",\"reply_type\":1,\"result\":true}", node.setReplyType(uid, 1));
        assertEquals(1, node.getUserInfo(uid).replyType);
    }

    @Test
    public void editModeSwitchersAreRangeChecked() {
        node.open(uid);
        assertEquals("{\"uid\":" + uid + ",\"result\":true}", node.setEditModeSwitcher(uid, "1", "2"));
        // Empty and blank values are ignored rather than rejected, so the 1 and 2 stored just
        // before stay in place.
        node.setEditModeSwitcher(uid, "", " ");
        UserInfo info = node.getUserInfo(uid);
        assertEquals(1, info.menuSwitcher);
        assertEquals(2, info.autoReplySwitcher);
        // 0, 3 and non-numeric x all fail with E_REQUEST, checking both ends of the range and the
        // parse.
        for (String bad : Arrays.asList("0", "3", "x")) {
            expect(ExcepFactor.E_REQUEST, () -> node.setEditModeSwitcher(uid, bad, "1"));
        }
    }

    @Test
    public void readsAnswerFromStoredDataAndSettings() {
        // Reading a uid that was never opened is an error, not an empty result.
        expect(ExcepFactor.E_SERVICE_UNACCESS, () -> node.getUserInfo(uid));
        assertFalse(node.isUserExist(uid));
        openWithVid(node, uid);
        UserInfo info = node.getUserInfo(uid);
        assertEquals(10, info.limit.amount);
        assertEquals(0, info.status);
        assertTrue(info.vid > 0);
        node.checkUserVerified(uid);
        expect(ExcepFactor.E_NOT_VERIFIED_USER, () -> node.checkUserVerified(uid + 1));
        assertEquals(1, node.getAuthOnOff());

        // A failed database read is not cached as a missing user.
        UserDaoImpl dao = TestEnv.bean("userDao");
        ((MemcacheClient) TestEnv.bean("cacheUserInfo")).delete(String.valueOf(uid));
        // After the cache entry is deleted, a bare JdbcTemplate replaces the configured one so the
        // database read fails; the storage answers null, and finally restores the real template
        // for the rest of the test and later tests.
        dao.setUserJts(Arrays.asList(new JdbcTemplate()));
        try {
            assertNull(((UserStorage) TestEnv.bean("userStorage")).getUserInfo(uid));
        } finally {
            dao.setUserJts(Arrays.asList((JdbcTemplate) TestEnv.bean("jdbcTemplate")));
        }
        // The user is found again once the template is back, which shows the failed read left no
        // missing-user entry in the cache.
        assertEquals(10, node.getUserInfo(uid).limit.amount);
    }

    @Test
    public void logoutDeletesOrdersOnlyWhenAsked() {
        OrderStorage orders = TestEnv.bean("orderStorage");
        MemcacheClient orderCache = TestEnv.bean("orderCache");
        long other = TestEnv.newUid();
        for (long u : new long[] { uid, other }) {
            openWithVid(node, u);
            // Both users get an order with id u + 5; only the logout that passes true removes it.
            orders.addOrder(new Order(u + 5, u, System.currentTimeMillis(), "t", 3, 0, 2));
        }

        assertEquals("{\"uid\":" + uid + ",\"result\":true}", node.logout(uid, true));
        // Logout keeps the row, setting status to 4 and vid to 0.
        assertEquals(4, column("status", uid));
        assertEquals(0, column("vid", uid));
        assertFalse(node.isUserExist(uid));
        assertFalse(node.isVidExist(uid));
        assertNull(orders.getOrder(uid + 5, uid));
        // The order's cache entry is removed as well as its table row.
        assertNull(orderCache.get(String.valueOf(uid + 5)));
        // A second logout fails because the logged-out uid no longer counts as existing.
        expect(ExcepFactor.E_SERVICE_UNACCESS, () -> node.logout(uid, true));

        node.logout(other, false);
        assertNotNull(orders.getOrder(other + 5, other));
    }

    @Test
    public void setFansToSubReachesBothUserTables() {
        long[] uids = new long[6];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = uid + i;
            node.open(uids[i]);
        }
        // Taken 500 past a fresh uid and never opened, so it is the only entry in fail_uids, while
        // size counts all 7 uids passed in.
        long unknown = TestEnv.newUid() + 500;
        String json = node.setFansToSub(Arrays.asList(uids[0], uids[1], uids[2], uids[3], uids[4], uids[5], unknown), 1);
        assertEquals("{\"fail_uids\":[" + unknown + "],\"size\":7,\"status\":1}", json);
        for (long u : uids) {
            assertEquals(1, node.getUserInfo(u).fans2sub);
        }
        // An empty list still answers status 1 with size 0.
        assertEquals("{\"fail_uids\":[],\"size\":0,\"status\":1}", node.setFansToSub(Collections.<Long>emptyList(), 1));

        // The DAO takes uids of both tables in one call.
        long other = uid + 1;
        // Steps other forward until its user_info_ table differs from uid's, so the DAO call below
        // spans two tables.
        while (TestEnv.table("user_info_", other).equals(TestEnv.table("user_info_", uid))) {
            other++;
        }
        node.open(other);
        UserDao dao = TestEnv.bean("userDao");
        // An empty returned list means no uid failed.
        assertEquals(Collections.emptyList(), dao.batchUpdateFans2sub(Arrays.asList(uid, other), 2));
        assertEquals(2, column("fans2sub", uid));
        assertEquals(2, column("fans2sub", other));
    }
}
