package cn.galvevio.mb;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import cn.galvevio.api.commons.redis.jedis.JedisPort;
import redis.clients.jedis.Jedis;

/**
 * J35: a uid file read in batches, each batch handed to the Redis server that holds its slot.
 */
public class ReaderTest {

    @Test
    public void everyUidReachesItsServer() throws Exception {
        final String key = "reader_" + System.nanoTime();
        UidHash.setServers(Arrays.asList(new JedisPort("127.0.0.1", 6379, 0, 511),
                new JedisPort("127.0.0.1", 6379, 512, 1023)));
        File file = File.createTempFile("uids", ".txt");
        file.deleteOnExit();
        Set<String> expected = new HashSet<String>();
        PrintWriter out = new PrintWriter(file);
        for (long uid = 1; uid <= 25000; uid++) {
            out.println(uid * 7);
            expected.add(String.valueOf(uid * 7));
        }
        out.close();

        CallbackFct fct = new CallbackFct() {
            @Override
            public CallbackTask get(long[] uids, JedisPort server, Object obj) {
                return new CallbackTask(uids, server, obj) {
                    @Override
                    public Object process() {
                        String[] members = new String[uids.length];
                        for (int i = 0; i < uids.length; i++) {
                            members[i] = String.valueOf(uids[i]);
                        }
                        synchronized (server) {
                            server.sadd((String) obj, members);
                        }
                        return uids.length;
                    }
                };
            }

            @Override
            public CallbackResult getBack() {
                return new CallbackResult() {
                    int sum;

                    public void reduce(Object value) {
                        sum += (Integer) value;
                    }

                    public Object result() {
                        return sum;
                    }
                };
            }
        };
        Integer count = new Reader<Integer>().readFile(file.getPath(), fct, key);
        assertEquals(Integer.valueOf(25000), count);
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            assertEquals(expected, jedis.smembers(key));
            jedis.del(key);
        }
    }
}
