/*
 * Feeds uid files through Reader.readFile with a CallbackFct and checks the reduced result. The
 * shared callback adds each batch to a Redis set on the JedisPort it was handed and counts uids
 * whose slot, uid mod 1024, that port does not hold. Its result reads total/misplaced, which must
 * be n/0, and the set on the local Redis must hold every uid. The second test makes every batch
 * throw and checks that the reader neither hangs nor skips batches, then reads a small file to
 * show it still works.
 */
package cn.galvevio.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import cn.galvevio.api.commons.redis.jedis.JedisPort;
import redis.clients.jedis.Jedis;

/**
 * A uid file read in batches, each batch handed to the Redis server that the settings give
 * its slot, as the program's start hands them to UidHash.
 */
public class ReaderTest {

    /** Adds each batch to set obj on its server and counts the uids outside the server's slots. */
    private static final CallbackFct fct = new CallbackFct() {
        @Override
        public CallbackTask get(long[] uids, JedisPort server, Object obj) {
            return new CallbackTask(uids, server, obj) {
                @Override
                public Object process() {
                    String[] members = new String[uids.length];
                    int misplaced = 0;
                    for (int i = 0; i < uids.length; i++) {
                        members[i] = String.valueOf(uids[i]);
                        // A uid whose slot the server does not contain counts as misplaced.
                        misplaced += server.contains((int) (uids[i] % 1024)) ? 0 : 1;
                    }
                    // sadd runs under the port's monitor so tasks handed the same JedisPort do not
                    // use it at once.
                    synchronized (server) {
                        server.sadd((String) obj, members);
                    }
                    return new int[] { uids.length, misplaced };
                }
            };
        }

        @Override
        public CallbackResult getBack() {
            return new CallbackResult() {
                // sum[0] counts uids and sum[1] misplaced ones over every batch reduced into this
                // result.
                int[] sum = new int[2];

                public void reduce(Object value) {
                    sum[0] += ((int[]) value)[0];
                    sum[1] += ((int[]) value)[1];
                }

                public Object result() {
                    return sum[0] + "/" + sum[1];
                }
            };
        }
    };

    private static void read(int n) throws Exception {
        String key = "reader_" + System.nanoTime();
        File file = File.createTempFile("uids", ".txt");
        file.deleteOnExit();
        Set<String> expected = new HashSet<String>();
        PrintWriter out = new PrintWriter(file);
        for (long uid = 1; uid <= n; uid++) {
            // Writes uid * 7 one per line and keeps the same strings to compare with the Redis
            // set.
            out.println(uid * 7);
            expected.add(String.valueOf(uid * 7));
        }
        out.close();
        // The key is unique per call so earlier runs add no members.
        assertEquals(n + "/0", new Reader<String>().readFile(file.getPath(), fct, key));
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            assertEquals(expected, jedis.smembers(key));
            jedis.del(key);
        }
    }

    @Test
    public void everyUidReachesTheServerOfItsSlot() throws Exception {
        TestEnv.ctx();
        read(25000);
        read(30);
    }

    /** More full batches than the pool holds arrays, each failing: every one is reduced, none hangs. */
    @Test(timeout = 60000)
    public void failedBatchesGiveTheirArraysBack() throws Exception {
        TestEnv.ctx();
        File file = File.createTempFile("uids", ".txt");
        file.deleteOnExit();
        PrintWriter out = new PrintWriter(file);
        // One more full batch than the pool holds arrays, so the reader must reuse arrays from
        // tasks that failed.
        for (long uid = 1; uid <= (UidHash.NUM_OF_UID_CONTAINER + 1) * UidHash.BATCH_SIZE; uid++) {
            out.println(uid);
        }
        out.close();
        CallbackFct failing = new CallbackFct() {
            @Override
            public CallbackTask get(long[] uids, JedisPort server, Object obj) {
                return new CallbackTask(uids, server, obj) {
                    @Override
                    public Object process() {
                        throw new IllegalStateException("redis down");
                    }
                };
            }

            @Override
            public CallbackResult getBack() {
                return new CallbackResult() {
                    int failed;

                    public void reduce(Object value) {
                        // Each failed task is reduced with null, which is counted here.
                        failed += value == null ? 1 : 0;
                    }

                    public Object result() {
                        return failed;
                    }
                };
            }
        };
        // More than NUM_OF_UID_CONTAINER failures reduced means batches past the pool size went on
        // after earlier ones failed.
        assertTrue(new Reader<Integer>().readFile(file.getPath(), failing, null) > UidHash.NUM_OF_UID_CONTAINER);
        // A normal read afterwards shows the reader still works.
        read(30);
    }
}
