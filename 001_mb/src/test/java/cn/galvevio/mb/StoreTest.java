package cn.galvevio.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import cn.galvevio.api.commons.cache.MemcacheClient;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.mb.dao.OrderDao;
import cn.galvevio.mb.mcq.McqManager;
import cn.galvevio.mb.storage.GroupCacheStorage;
import cn.galvevio.mb.storage.GroupCacheStorage.RType;
import cn.galvevio.mb.storage.OrderStorage;
import cn.galvevio.mb.storage.UserFollowToSubStorage;
import cn.galvevio.mb.cache.SubscribeCache;
import cn.galvevio.mb.util.MemcacheClientMS;
import cn.galvevio.mb.util.RedisClient;
import cn.galvevio.mb.util.RedisMSClient;
import cn.vika.memcached.CasValue;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Orders, the group cache, the follow-to-subscribe registry, the cached subscriber list, the
 * master/slave clients and the queue switches through the beans of the Spring files.
 */
public class StoreTest {

    private long uid;
    private long orderId;

    @Before
    public void setUp() {
        uid = TestEnv.newUid();
        // An order id whose own hash picks the other order table than its uid.
        for (orderId = uid * 10 + 7; TestEnv.table("order_info_", orderId).equals(TestEnv.table("order_info_", uid)); orderId++) {
        }
    }

    /**
     * Reads uid's table even though the order id hashes elsewhere.
     */
    private Map<String, Object> row(long orderId) {
        JdbcTemplate jt = TestEnv.bean("jdbcTemplate");
        return jt.queryForMap("select * from " + TestEnv.table("order_info_", uid) + " where order_id=?", orderId);
    }

    @Test
    public void orderStorageRoundTrip() {
        OrderStorage orders = TestEnv.bean("orderStorage");
        MemcacheClient cache = TestEnv.bean("orderCache");
        assertNull(orders.getOrder(orderId, uid));
        // Cut to whole seconds, the precision at which the test expects the create time back.
        long created = System.currentTimeMillis() / 1000 * 1000;
        Order order = new Order(orderId, uid, "f.txt", 2, "text", "{}", 30, created, 1);
        order.setFansNumFiltered(20);
        order.setDmid(9);
        // addOrder writes both the table row and the order cache entry.
        assertTrue(orders.addOrder(order));
        assertNotNull(cache.get(String.valueOf(orderId)));
        assertEquals("f.txt", row(orderId).get("file_address"));
        Order read = orders.getOrder(orderId, uid);
        assertEquals(30, read.getFansNum());
        assertEquals(created, read.getCreateTime());

        cache.delete(String.valueOf(orderId));
        // With the cache entry deleted, the order is loaded from the row, which kept
        // fansNumFiltered 20.
        assertEquals(20, orders.getOrder(orderId, uid).getFansNumFiltered());

        Order data = new Order();
        data.setId(orderId);
        data.setUid(uid);
        data.setDmid(11);
        data.setContent("new");
        // updateOrderData changes dmid and content, keeps data as "{}", and drops the cache entry
        // so the next read goes to the row.
        assertTrue(orders.updateOrderData(data));
        assertNull(cache.get(String.valueOf(orderId)));
        read = orders.getOrder(orderId, uid);
        assertEquals(11, read.getDmid());
        assertEquals("new", read.getContent());
        assertEquals("{}", read.getData());

        // This overload sets the filtered fans count to 18, as queryStatus later reports, and
        // quota needed to 4.
        assertTrue(orders.updateOrder(orderId, 18, 4, uid));
        assertEquals(4, orders.getOrder(orderId, uid).getQuotaNeeded());
        // true marks the order sent with finish time created + 5000; the later call with false
        // leaves it in a state queryStatus reports as STATUS_SENDFAIL.
        assertTrue(orders.updateOrder(true, orderId, 3, 17, 1, created + 5000, uid));
        read = orders.getOrder(orderId, uid);
        assertEquals(Order.STATUS_SENT, read.getOrderStatus());
        assertEquals(created + 5000, read.getFinishTime());
        orders.updateOrder(false, orderId, 3, 17, 1, created, uid);
        GroupMessageStatus status = orders.queryStatus(orderId, uid);
        assertEquals(GroupMessageStatus.STATUS_SENDFAIL, status.getStatus());
        assertEquals(uid, status.getUid());
        assertEquals(18, status.getFansFilteredNum());
        // An order with no row gives null status.
        assertNull(orders.queryStatus(orderId + 1, uid));

        Order info = new Order();
        info.setUid(uid);
        info.setContent("c");
        info.setQuotaConsumed(6);
        // For orderId + 1, which has no order yet, the call still returns true and a row with
        // content c appears in uid's table, while orderId's quota consumed stays 3 until it is
        // updated itself.
        assertTrue(orders.updateOrderInfo(info, orderId + 1));
        assertEquals("c", row(orderId + 1).get("content"));
        assertEquals(3, orders.getOrder(orderId, uid).getQuotaConsumed());
        assertTrue(orders.updateOrderInfo(info, orderId));
        assertEquals(6, orders.getOrder(orderId, uid).getQuotaConsumed());

        // The second delete returns false because the row is already gone.
        assertTrue(orders.deleteOrder(orderId, uid));
        assertFalse(orders.deleteOrder(orderId, uid));
        assertNull(orders.getOrder(orderId, uid));
        // addGroupMessageInfoByFile returns the inserted row count, 1.
        assertEquals(1, orders.addGroupMessageInfoByFile(orderId + 2, uid, 40, "g.txt", created, 0));
        assertEquals(40, ((Number) row(orderId + 2).get("fans_num")).intValue());
    }

    @Test
    public void orderDaoUpdates() {
        OrderDao dao = TestEnv.bean("orderDao");
        long created = System.currentTimeMillis();
        assertEquals(1, dao.addOrder(orderId, uid, 50, "tags", 2, created, 0));
        assertEquals(1, dao.updateFilteredResult(45, "file", orderId, uid));
        assertEquals(1, dao.updateQuotaCheck(9, orderId, uid));
        // updateNumSucc adds to the stored value, so 5 then 2 gives num_succ 7.
        dao.updateNumSucc(5, orderId, uid);
        dao.updateNumSucc(2, orderId, uid);
        Order order = new Order();
        order.setCellFinishCount((byte) 2);
        order.setUid(uid);
        dao.updateOrderInfo(order, orderId);
        // updateQuotaInfo adds as well, so 4 then 1 gives quota_consumed 5.
        assertTrue(dao.updateQuotaInfo(4, orderId, uid));
        dao.updateQuotaInfo(1, orderId, uid);
        Map<String, Object> row = row(orderId);
        assertEquals("tags", row.get("filter_type"));
        assertEquals(45, ((Number) row.get("filtered_fans_num")).intValue());
        assertEquals("file", row.get("file_address"));
        assertEquals(9, ((Number) row.get("quota_needed")).intValue());
        assertEquals(7, ((Number) row.get("num_succ")).intValue());
        assertEquals(5, ((Number) row.get("quota_consumed")).intValue());
        assertEquals(0, ((Number) row.get("cell_finish_count")).intValue());
        dao.addOrder(orderId + 1, uid, 1, "t", 1, created, 0);
        assertEquals(new HashSet<Long>(Arrays.asList(orderId, orderId + 1)), new HashSet<Long>(dao.getUserAllOrder(uid)));
        // An order id with no row updates nothing and returns 0.
        assertEquals(0, dao.updateQuotaCheck(1, orderId + 9, uid));
    }

    @Test
    public void groupCacheSetGetDel() throws Exception {
        GroupCacheStorage groups = TestEnv.bean("groupCacheStorage");
        // Each RType keeps its own value under the same uid and group id.
        groups.set(uid, 5, RType.CUSTEM_GROUP, 100);
        groups.set(uid, 5, RType.PAY_GROUP, 200);
        assertEquals(100, groups.get(uid, 5, RType.CUSTEM_GROUP));
        assertEquals(200, groups.get(uid, 5, RType.PAY_GROUP));
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Key uid_5_1 is one of these entries; its TTL must lie within 1000 s below 2592000 s,
            // thirty days.
            long ttl = jedis.ttl(uid + "_5_1");
            assertTrue(ttl > 2591000 && ttl <= 2592000);
        }
        // del removes the entries of every type for the pair, and a missing entry reads 0.
        groups.del(uid, 5);
        for (RType type : RType.values()) {
            assertEquals(0, groups.get(uid, 5, type));
        }
    }

    @Test
    public void followToSubRegistry() {
        UserFollowToSubStorage registry = TestEnv.bean("userFollowToSubStorage");
        assertFalse(registry.isUserInFollow2Sub(uid));
        assertTrue(registry.registUserToFollow2Sub(uid));
        // A repeated registration still returns true, so registering twice is not an error.
        assertTrue(registry.registUserToFollow2Sub(uid));
        assertTrue(registry.isUserInFollow2Sub(uid));
        assertTrue(registry.showFollow2SubList().contains(String.valueOf(uid)));
        assertTrue(registry.unregistUserFromFollow2Sub(uid));
        assertFalse(registry.isUserInFollow2Sub(uid));
    }

    @Test
    public void subscribeCacheKeepsTheNewestUpToTheCap() {
        SubscribeCache cache = TestEnv.bean("subscribeCache");
        RedisClient redis = TestEnv.bean("subscribeCacheRedis");
        String key = uid + "_3";
        // 85 single pushes with a cap of 80: the newest is at the head, so the list runs from 85
        // down to 6 and fans 1 to 5 drop off.
        for (long f = 1; f <= 85; f++) {
            cache.push(uid, 3, f);
        }
        List<String> list = redis.lrange(key, 0, -1);
        assertEquals(80, list.size());
        assertEquals("85", list.get(0));
        assertEquals("6", list.get(79));
        // rem removes the given fan, so 84 becomes the head.
        cache.rem(uid, 3, 85);
        assertEquals("84", redis.lrange(key, 0, 0).get(0));

        long[] uids = new long[100];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = 1000 + i;
        }
        // The array push also trims to 80 and leaves the array's first element, 1000, at the head.
        cache.push(uid, 3, uids);
        list = redis.lrange(key, 0, -1);
        assertEquals(80, list.size());
        assertEquals("1000", list.get(0));
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // The TTL must stay above 863000 s, close to ten days.
            assertTrue(jedis.ttl(key) > 863000);
        }
    }

    @Test
    public void redisMsClientWritesMasterReadsSlave() {
        // The slave is a dead client, so the master write succeeds and shows through redisClient;
        // llen succeeds too, so it is answered by the master, while hget goes to the slave and
        // throws JedisConnectionException.
        RedisClient dead = TestEnv.deadRedis();
        RedisMSClient ms = new RedisMSClient();
        ms.setMaster((RedisClient) TestEnv.bean("redisMaster"));
        ms.setSlave(dead);
        String key = "ms" + uid;
        ms.hset(key, "f", "1");
        ms.lpush(key + "l", "a");
        assertEquals(1, ms.llen(key + "l"));
        assertEquals("1", ((RedisClient) TestEnv.bean("redisClient")).hget(key, "f"));
        try {
            ms.hget(key, "f");
            fail();
        } catch (JedisConnectionException e) {
            // reads go to the slave
        }
    }

    /** Records the keys written to it. */
    static class Recorder implements MemcacheClient {
        /**
         * Logs each call as "verb key"; cas is not logged, which lets the test see a cas arrive at
         * the copies as a set.
         */
        final List<String> keys = Collections.synchronizedList(new ArrayList<String>());
        public boolean set(String key, Object value) { keys.add("set " + key); return true; }
        public boolean set(String key, Object value, Date d) { keys.add("set " + key); return true; }
        public boolean cas(String key, CasValue<Object> value) { return true; }
        public boolean cas(String key, CasValue<Object> value, Date d) { return true; }
        public boolean append(String key, Object value) { return true; }
        public Object get(String key) { keys.add("get " + key); return null; }
        public boolean delete(String key) { keys.add("delete " + key); return true; }
        public Map<String, Object> getMulti(String[] keys) { return null; }
        public boolean add(String key, Object value) { keys.add("add " + key); return true; }
        public boolean add(String key, Object value, Date d) { keys.add("add " + key); return true; }
        public long incr(String key) { return 0; }
        public long incr(String key, long inc) { return 0; }
        public long decr(String key) { return 0; }
        public long decr(String key, int inc) { return 0; }
        public CasValue<Object> gets(String key) { return null; }
        public Map<String, Object> getsMulti(String[] keys) { return null; }
    }

    @Test
    public void memcacheMsClientWritesAllReadsMaster() {
        MemcacheClientMS ms = new MemcacheClientMS();
        ms.setMaster((MemcacheClient) TestEnv.bean("cacheUserInfoClient"));
        Recorder slave = new Recorder();
        Recorder backup = new Recorder();
        ms.setSlave(slave);
        ms.setBackups(Arrays.<MemcacheClient>asList(backup));
        String key = "ms" + uid;
        assertTrue(ms.set(key, "v"));
        assertTrue(ms.add(key + "a", "w", new Date(60000)));
        // This add fails on the master, yet the expected log below shows it reaching slave and
        // backup.
        assertFalse(ms.add(key + "a", "x"));
        assertEquals("v", ms.get(key));
        assertEquals("w", ms.getMulti(new String[] { key + "a" }).get(key + "a"));
        CasValue<Object> read = ms.gets(key + "a");
        assertTrue(ms.cas(key + "a", new CasValue<Object>(read.getCas(), "y")));
        // The second cas reuses the now stale cas value and is refused.
        assertFalse(ms.cas(key + "a", new CasValue<Object>(read.getCas(), "z")));
        assertEquals("y", ms.get(key + "a"));
        assertTrue(ms.delete(key));
        assertNull(ms.get(key));
        // The copies take what master took by cas as a plain set.
        List<String> expected = Arrays.asList("set " + key, "add " + key + "a", "add " + key + "a", "set " + key + "a", "delete " + key);
        // No get appears in the copies' logs, so reads touch only the master; every write reaches
        // slave and backup in the same order.
        assertEquals(expected, slave.keys);
        assertEquals(expected, backup.keys);
    }

    @Test
    public void mcqManagerSwitchesShowInStatus() {
        // The McqManager switches are static, so finally restores them and the second block checks
        // the restored status.
        try {
            McqManager.startReadAll();
            McqManager.setWriteToRecvoeryMcq();
            McqManager.stopStatic();
            String[] on = McqManager.status().split("\r\n");
            assertEquals("mq read status :true", on[0]);
            assertEquals("update db status :false", on[4]);
            assertEquals("write to recovery mcq status :true", on[5]);
            assertEquals(" static status :paused", on[6]);
        } finally {
            McqManager.stopReadAll();
            McqManager.resetWriteToRecvoeryMcq();
            McqManager.startStatic();
        }
        String[] off = McqManager.status().split("\r\n");
        assertEquals("mq read status :false", off[0]);
        assertEquals("update db status :true", off[4]);
        assertEquals("write to recovery mcq status :false", off[5]);
        assertEquals(" static status :running", off[6]);
    }
}
