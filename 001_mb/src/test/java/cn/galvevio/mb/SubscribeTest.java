/*
 * Drives the subscription calls of NodeService end to end against the shared Spring context from
 * TestEnv, then reads back each store a call should touch: the sharded subscribe_ table, a mark in
 * the Redis cell of the subscriber, the user's Redis hash, the cached subscriber list and the two
 * queues read through the first queue client. setUp gives each test a fresh uid so rows and keys
 * from earlier runs do not mix in. Tests that change shared beans (cell clients, switchers, follow
 * and verified data, the queue write flag, token replies) put them back in finally blocks, because
 * the context outlives each test. The auth tests make the token URL succeed or fail through
 * TestEnv's reply map.
 */
package cn.galvevio.mb;

import static cn.galvevio.mb.AccountTest.expect;
import static cn.galvevio.mb.AccountTest.openWithVid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;

import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

import cn.galvevio.api.commons.cache.driver.VikaCacheClient;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.data.service.LocalFriendService;
import cn.galvevio.api.user.service.LocalUserMappingService;
import cn.galvevio.mb.dao.SubscribeDao;
import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.mcq.SubGroupMcqWriter;
import cn.galvevio.mb.module.QuotaRedisData;
import cn.galvevio.mb.service.NodeService;
import cn.galvevio.mb.service.impl.AuthServiceImpl;
import cn.galvevio.mb.storage.SubscribeStorage;
import cn.galvevio.mb.storage.UserStorage;
import cn.galvevio.mb.util.RedisClient;

/**
 * Subscriptions, the sub-group queue messages and the TAuth2 header through the beans of the
 * Spring files.
 */
public class SubscribeTest {

    private NodeService node;
    private RedisClient redis;
    private long uid;

    @Before
    public void setUp() {
        node = TestEnv.bean("nodeService");
        redis = TestEnv.bean("redisClient");
        uid = TestEnv.newUid();
    }

    /**
     * Reads the value under a queue key from the first client of mcqClientList only; each test
     * checks it right after the call that should have written it.
     */
    static String queued(String key) {
        List<VikaCacheClient> clients = TestEnv.bean("mcqClientList");
        return (String) clients.get(0).get(key);
    }

    /**
     * Reads the mark from the Redis cell that CellHelper picks for fansuid, under the
     * QuotaRedisData key for uid and fansuid with ".U" appended; the tests expect seconds while
     * subscribed and "100" after a cancel.
     */
    private String mark(long fansuid) {
        CellHelper cells = TestEnv.bean("cellHelper");
        UserStorage users = TestEnv.bean("userStorage");
        return cells.getCellRedisClient(fansuid).get(QuotaRedisData.getKey(users, uid, fansuid) + ".U");
    }

    /**
     * Counts rows for the pair in the subscribe_ shard that TestEnv.table picks for uid, so 1
     * means subscribed and 0 means not.
     */
    private int rows(long fansuid) {
        JdbcTemplate jt = TestEnv.bean("jdbcTemplate");
        return jt.queryForInt("select count(*) from " + TestEnv.table("subscribe_", uid) + " where uid=? and uid_from=?", new Object[] { uid, fansuid });
    }

    @Test
    public void addSubscribeWritesEverywhere() throws Exception {
        // The account is opened with a vid before any subscribe; a uid never opened gets
        // E_SERVICE_UNACCESS, as the last check shows.
        openWithVid(node, uid);
        node.setReplyType(uid, 1);
        long fan = uid + 1;
        // Clearing recorded requests lets TestEnv.request find the follow call of this subscribe,
        // not one left by an earlier test.
        TestEnv.requests.clear();
        String json = node.addSubscribe(uid, fan, "hello");
        assertTrue(json, json.startsWith("{\"uid\":" + uid + ",\"uid_from\":" + fan + ",\"result\":true,\"created_at\":"));
        assertEquals(1, rows(fan));
        long mark = Long.parseLong(mark(fan));
        // The mark holds the subscribe time in seconds; a gap under 5 s from now allows for a slow
        // run.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - mark) < 5);
        assertEquals("1", redis.hget(String.valueOf(uid), "s"));
        RedisClient cache = TestEnv.bean("subscribeCacheRedis");
        assertEquals(String.valueOf(fan), cache.lrange(uid + ".subs", 0, 0).get(0));
        // A subscribe writes a type 1 sub-group message with rid 10000.
        assertEquals("{\"type\":1,\"vuid\":" + uid + ",\"rid\":10000,\"fuid\":" + fan + "}", queued("msgbox_sub_group"));
        String event = queued("msgbox_event");
        assertTrue(event, event.startsWith("{\"type\":\"event\",\"receiver_id\":" + uid + ",\"sender_id\":" + fan));
        assertTrue(event, event.endsWith("\"text\":\"hello\",\"data\":{\"subtype\":\"subscribe\"}}"));

        // The subscribe also posts a follow request; its body must hold exactly the uid and source
        // parameters in any order, hence the compare as sets.
        String[] follow = TestEnv.request("/2/friendships/create.json");
        assertNotNull(follow);
        assertTrue(follow[2], new HashSet<String>(Arrays.asList(follow[2].split("&")))
                .equals(new HashSet<String>(Arrays.asList("uid=" + uid, "source=2484493582"))));
        // Recomputes the expected sign: HMAC-SHA1 over "uid=<fan>" keyed with the secret from the
        // stubbed token reply, Base64-encoded, then URL-encoded into the header next to token
        // "tok".
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret".getBytes("UTF-8"), "HmacSHA1"));
        String sign = java.util.Base64.getEncoder().encodeToString(mac.doFinal(("uid=" + fan).getBytes("UTF-8")));
        assertEquals("TAuth2 token=\"tok\",param=\"uid%3D" + fan + "\",sign=\""
                + java.net.URLEncoder.encode(sign, "UTF-8") + "\"", follow[1]);

        // A repeat subscribe still reports true; with the extra true argument the same repeat
        // reports false.
        assertTrue(node.addSubscribe(uid, fan, "again").contains("\"result\":true"));
        assertTrue(node.addSubscribe(uid, fan, "again", true).contains("\"result\":false"));
        // uid + 2 was never opened, so the call throws E_SERVICE_UNACCESS.
        expect(ExcepFactor.E_SERVICE_UNACCESS, () -> node.addSubscribe(uid + 2, fan, "x"));
    }

    @Test
    public void cancelSubscribeUndoesIt() {
        openWithVid(node, uid);
        node.setReplyType(uid, 1);
        long fan = uid + 1;
        node.addSubscribe(uid, fan, "r");
        // A second subscriber stays, so the cached list can be checked to keep exactly it after
        // the cancel.
        node.addSubscribe(uid, fan + 1, "r");
        assertTrue(node.isSubscribed(uid, fan).contains("\"is_subscribed\":true,\"created_at\":"));

        assertEquals("{\"uid_to\":" + uid + ",\"uid\":" + fan + ",\"result\":true}", node.cancelSubscribe(uid, fan, "bye"));
        assertEquals(0, rows(fan));
        assertEquals("100", mark(fan));
        assertEquals("1", redis.hget(String.valueOf(uid), "s"));
        RedisClient cache = TestEnv.bean("subscribeCacheRedis");
        assertEquals(Arrays.asList(String.valueOf(fan + 1)), cache.lrange(uid + ".subs", 0, -1));
        // A cancel writes a type 3 message, which carries no rid.
        assertEquals("{\"type\":3,\"vuid\":" + uid + ",\"fuid\":" + fan + "}", queued("msgbox_sub_group"));
        assertTrue(queued("msgbox_event").endsWith("{\"subtype\":\"unsubscribe\"}}"));
        assertEquals("{\"uid\":" + uid + ",\"uid_from\":" + fan + ",\"is_subscribed\":false}", node.isSubscribed(uid, fan));
        // Cancelling a pair that never subscribed gives result false rather than an exception.
        assertTrue(node.cancelSubscribe(uid, fan + 9, "never").endsWith("\"result\":false}"));
    }

    @Test
    public void subscribeCountAndLists() throws Exception {
        openWithVid(node, uid);
        // A fresh uid has no rows, so storage returns an empty list.
        assertEquals(Collections.emptyList(), ((SubscribeStorage) TestEnv.bean("subscribeStorage")).getSubscribes(uid, 0, 5));
        node.addSubscribe(uid, 501, "r");
        // Sleeping over a second makes the two subscribe times differ in whole seconds, which the
        // time paging below relies on.
        Thread.sleep(1100);
        node.addSubscribe(uid, 502, "r");
        assertEquals("{\"uid\":" + uid + ",\"subscribe_num\":2}", node.getSubscribeNum(uid));

        RedisClient cache = TestEnv.bean("subscribeCacheRedis");
        // Deleting the cached list forces getSubscribes to rebuild it from storage, newest first:
        // 502 then 501.
        cache.del(uid + ".subs");
        String page = node.getSubscribes(uid, 1, 1);
        assertTrue(page, page.startsWith("{\"uids\":[{\"uid\":502,\"time\":"));
        assertTrue(page, page.endsWith("}],\"amount\":2,\"uid\":" + uid + "}"));
        assertEquals(Arrays.asList("502", "501"), cache.lrange(uid + ".subs", 0, -1));
        assertTrue(node.getSubscribes(uid, 1, 2).startsWith("{\"uids\":[{\"uid\":501,"));

        // Time paging: "-1" starts at the newest; current_time is 502's time and next_time a
        // smaller positive value which, passed back, gives 501 and next_time 0 to mark the end.
        String byTime = node.getSubscribes(uid, "-1", 1);
        long t502 = Long.parseLong(byTime.replaceAll(".*\"current_time\":(\\d+).*", "$1"));
        long next = Long.parseLong(byTime.replaceAll(".*\"next_time\":(\\d+).*", "$1"));
        assertTrue(byTime, byTime.endsWith("\"total_number\":2,\"ids\":[502]}"));
        assertTrue(next < t502 && next > 0);
        String last = node.getSubscribes(uid, String.valueOf(next), 1);
        assertTrue(last, last.contains("\"next_time\":0,") && last.endsWith("\"ids\":[501]}"));

        // Paging by uid runs upward: "-1" gives 501 with next_uid "502", and "502" gives 502 with
        // an empty next_uid at the end.
        assertEquals("{\"total\":2,\"count\":1,\"data\":{\"uids\":[\"501\"]},\"next_uid\":\"502\"}",
                node.getSubscribesByNextUid(uid, "-1", 1));
        assertEquals("{\"total\":2,\"count\":1,\"data\":{\"uids\":[\"502\"]},\"next_uid\":\"\"}",
                node.getSubscribesByNextUid(uid, "502", 1));
    }

    @Test
    public void subscribeValuesLeaveOutACellThatFails() {
        openWithVid(node, uid);
        CellHelper helper = TestEnv.bean("cellHelper");
        List<RedisClient> cells = TestEnv.bean("cellRedisClients");
        // Both searches start at uid + 1 and step up until CellHelper maps the fan to the wanted
        // cell, so f0 lands on cell 0 and f1 on cell 1.
        long f0 = uid + 1;
        long f1 = uid + 1;
        while (helper.getCellRedisClient(f0) != cells.get(0)) {
            f0++;
        }
        while (helper.getCellRedisClient(f1) != cells.get(1)) {
            f1++;
        }
        node.addSubscribe(uid, f0, "r");
        node.addSubscribe(uid, f1, "r");
        // Values come back in milliseconds, the mark's seconds times 1000; f1 is left out because
        // its cell gets the dead client.
        Map<Long, Long> expected = Collections.singletonMap(f0, Long.parseLong(mark(f0)) * 1000);
        RedisClient dead = TestEnv.deadRedis();
        // The helper bean is shared by every test, so the finally puts the real cell list back.
        helper.setCellRedisClients(Arrays.asList(cells.get(0), dead));
        try {
            assertEquals(expected, ((SubscribeStorage) TestEnv.bean("subscribeStorage")).getSubscribeValues(uid, Arrays.asList(f0, f1)));
        } finally {
            helper.setCellRedisClients(cells);
        }
    }

    @Test
    public void customGroupOfOneSubscription() {
        openWithVid(node, uid);
        node.addSubscribe(uid, 601, "r");
        SubscribeDao dao = TestEnv.bean("subscribeDao");
        // The group is set straight through the DAO; reading it for a pair that never subscribed
        // throws E_NOT_SUBSCRIBE.
        dao.updateSubscribeCustomGroup(uid, 601, 10000);
        assertEquals(10000, node.getSubscribesCustomGroup(uid, 601));
        expect(ExcepFactor.E_NOT_SUBSCRIBE, () -> node.getSubscribesCustomGroup(uid, 602));
    }

    @Test
    public void mySubscribeListFiltersUnverifiedAndCancelled() {
        // Here uid is the subscriber and four new accounts are the ones it subscribes to.
        long fan = uid;
        long[] accounts = { uid + 1, uid + 2, uid + 3, uid + 4 };
        for (long account : accounts) {
            openWithVid(node, account);
            node.addSubscribe(account, fan, "r");
        }
        node.cancelSubscribe(accounts[3], fan, "r");
        Map<Long, long[]> follows = new HashMap<Long, long[]>();
        // Follows also hold uid + 9, which has no subscription, and only the first two accounts
        // are marked verified.
        follows.put(fan, new long[] { accounts[0], accounts[1], accounts[2], accounts[3], uid + 9 });
        ((LocalFriendService) TestEnv.bean("friendService")).setFollows(follows);
        ((LocalUserMappingService) TestEnv.bean("userMappingService")).setVerifiedUids(new long[] { accounts[0], accounts[1] });
        try {
            // With the filter switch on, only verified accounts still subscribed come back;
            // switched off, the unverified third joins them, while the cancelled fourth stays out
            // either way.
            assertEquals(new HashSet<Long>(Arrays.asList(accounts[0], accounts[1])), new HashSet<Long>(node.getMySubscribeList(fan)));
            SwitcherManagerFactoryLoader.getSwitcherManagerFactory().getSwitcherManager()
                    .registerSwitcher("feature.msgbox.node.filter_vuser", false);
            assertEquals(new HashSet<Long>(Arrays.asList(accounts[0], accounts[1], accounts[2])),
                    new HashSet<Long>(node.getMySubscribeList(fan)));
        } finally {
            // Switches the filter back on for later tests sharing the context.
            SwitcherManagerFactoryLoader.getSwitcherManagerFactory().getSwitcherManager()
                    .registerSwitcher("feature.msgbox.node.filter_vuser", true);
        }
    }

    @Test
    public void subGroupWriterWritesEachTypeUntilSwitchedOff() {
        SubGroupMcqWriter writer = TestEnv.bean("subGroupMcqWriter");
        // Each writer call has its own type: add 1, del 2, del from all rids 3 without rid, move
        // 4, delete custom 5 without fuid.
        writer.writeSubGroupAdd(uid, 2, 3);
        assertEquals("{\"type\":1,\"vuid\":" + uid + ",\"rid\":3,\"fuid\":2}", queued("msgbox_sub_group"));
        writer.writeSubGroupDel(uid, 2, 3);
        assertEquals("{\"type\":2,\"vuid\":" + uid + ",\"rid\":3,\"fuid\":2}", queued("msgbox_sub_group"));
        writer.writeSubGroupDelFromAllRid(uid, 2);
        assertEquals("{\"type\":3,\"vuid\":" + uid + ",\"fuid\":2}", queued("msgbox_sub_group"));
        writer.writeSubGroupMv(uid, 2, 4);
        assertEquals("{\"type\":4,\"vuid\":" + uid + ",\"rid\":4,\"fuid\":2}", queued("msgbox_sub_group"));
        writer.writeSubGroupDelCustom(uid, 4);
        assertEquals("{\"type\":5,\"vuid\":" + uid + ",\"rid\":4}", queued("msgbox_sub_group"));
        try {
            // setWrite(false) returns false; while off, a write leaves the queue holding the
            // earlier type 5 message.
            assertEquals(false, SubGroupMcqWriter.setWrite(false));
            writer.writeSubGroupAdd(uid + 1, 2, 3);
            assertEquals("{\"type\":5,\"vuid\":" + uid + ",\"rid\":4}", queued("msgbox_sub_group"));
        } finally {
            SubGroupMcqWriter.setWrite(true);
        }
    }

    @Test
    public void authServiceLoadsTheTokenOnceADay() throws Exception {
        AuthServiceImpl auth = TestEnv.bean("authService");
        redis.hdel("msgbox_tauthtoken_date", "127.0.0.1");
        TestEnv.replies.put("/tauth2/token", "{\"tauth_token\":\"tok2\",\"tauth_token_secret\":\"secret\"}");
        try {
            TestEnv.requests.clear();
            auth.init();
            assertNotNull(TestEnv.request("/tauth2/token"));
            assertEquals("tok2", redis.hget("msgbox_tauthtoken", "127.0.0.1"));
            assertEquals("secret", redis.hget("msgbox_tauthtoken_secret", "127.0.0.1"));
            // init stores today as yyyy-MM-dd beside the token and secret, each keyed by
            // 127.0.0.1.
            assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                    redis.hget("msgbox_tauthtoken_date", "127.0.0.1"));
            Map<String, String> headers = new HashMap<String, String>();
            auth.prepareTauthHeader("5", headers);
            assertTrue(headers.get("Authorization").startsWith("TAuth2 token=\"tok2\",param=\"uid%3D5\",sign=\""));

            // The URL fails: what Redis holds stays in use.
            redis.hdel("msgbox_tauthtoken_date", "127.0.0.1");
            TestEnv.replies.remove("/tauth2/token");
            auth.init();
            headers.clear();
            auth.prepareTauthHeader("5", headers);
            assertTrue(headers.get("Authorization").startsWith("TAuth2 token=\"tok2\""));
        } finally {
            // Restores the default reply and reloads, so later tests sign with tok again.
            TestEnv.replies.put("/tauth2/token", "{\"tauth_token\":\"tok\",\"tauth_token_secret\":\"secret\"}");
            redis.hdel("msgbox_tauthtoken_date", "127.0.0.1");
            auth.init();
        }
        Map<String, String> none = new HashMap<String, String>();
        // A fresh AuthServiceImpl with nothing set and no init adds no Authorization header.
        new AuthServiceImpl().prepareTauthHeader("5", none);
        assertNull(none.get("Authorization"));
    }

    /** An AuthServiceImpl set as the Spring file sets authService, on its own Redis fields. */
    private AuthServiceImpl auth(RedisClient redisClient, int interval) {
        AuthServiceImpl auth = new AuthServiceImpl();
        auth.setHttpClient(TestEnv.bean("httpClient"));
        auth.setRedisClient(redisClient);
        // Appending interval to uid gives each instance its own ips value, which the last test
        // shows is the Redis field it reads: uid 100000005 with interval 1 gives field
        // "1000000051".
        auth.setTauthTokenUrl("http://127.0.0.1:" + System.getProperty("http.port") + "/tauth2/token?ips=" + uid + interval);
        auth.setTauthKeyPrefix("msgbox_");
        auth.setReloadTokenInterval(interval);
        auth.init();
        return auth;
    }

    /** The token of the Authorization header that auth gives within 5 s, or null. */
    private static String token(AuthServiceImpl auth) throws InterruptedException {
        Map<String, String> headers = new HashMap<String, String>();
        // Polls up to 50 times at 100 ms, as the token may arrive from a background retry.
        for (int i = 0; i < 50 && headers.isEmpty(); i++) {
            Thread.sleep(100);
            auth.prepareTauthHeader("5", headers);
        }
        // Strips the header down to the text between the quotes after token=.
        return headers.isEmpty() ? null : headers.get("Authorization").replaceAll("TAuth2 token=\"([^\"]*)\".*", "$1");
    }

    @Test
    public void authServiceRetriesUntilItHasAToken() throws Exception {
        RedisClient dead = TestEnv.deadRedis();
        // The token URL gives nothing at start: a thread asks again each second.
        TestEnv.replies.remove("/tauth2/token");
        AuthServiceImpl auth;
        try {
            // The token URL answers 404 at init; the reply comes back after 1.5 s and a retry must
            // pick it up.
            auth = auth(redis, 43200);
            Thread.sleep(1500);
        } finally {
            TestEnv.replies.put("/tauth2/token", "{\"tauth_token\":\"tok\",\"tauth_token_secret\":\"secret\"}");
        }
        assertEquals("tok", token(auth));

        // Redis fails at start and on the first retries.
        auth = auth(dead, 43201);
        Thread.sleep(1500);
        auth.setRedisClient(redis);
        assertEquals("tok", token(auth));

        // Redis fails on one scheduled reload; the next reload reads the new token.
        auth = auth(redis, 1);
        assertEquals("tok", token(auth));
        auth.setRedisClient(dead);
        Thread.sleep(2500);
        redis.hset("msgbox_tauthtoken", uid + "1", "tok9");
        auth.setRedisClient(redis);
        // Allows about 3 s more for the reload that picks up tok9.
        for (int i = 0; i < 30 && !"tok9".equals(token(auth)); i++) {
            Thread.sleep(100);
        }
        assertEquals("tok9", token(auth));
    }
}
