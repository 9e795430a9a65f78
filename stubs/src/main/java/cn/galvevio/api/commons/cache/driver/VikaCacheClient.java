package cn.galvevio.api.commons.cache.driver;

import cn.galvevio.api.commons.cache.MemcacheClient;
import cn.vika.memcached.CasValue;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.CASResponse;
import net.spy.memcached.CASValue;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.transcoders.SerializingTranscoder;

/**
 * Stand-in for the platform's memcached driver, on spymemcached against one server given as
 * "host:port". Values that are not strings or numbers are stored Java-serialized.
 */
public class VikaCacheClient implements MemcacheClient {

    private String serverPort;
    private boolean compressEnable;
    private MemcachedClient client;

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    /** spymemcached multiplexes one connection, so the spare connection counts are not used. */
    public void setMinSpareConnections(int minSpareConnections) {
    }

    public void setMaxSpareConnections(int maxSpareConnections) {
    }

    public void setCompressEnable(boolean compressEnable) {
        this.compressEnable = compressEnable;
    }

    public void init() {
        SerializingTranscoder transcoder = new SerializingTranscoder();
        transcoder.setCompressionThreshold(compressEnable ? 16384 : Integer.MAX_VALUE);
        try {
            client = new MemcachedClient(new ConnectionFactoryBuilder().setTranscoder(transcoder)
                    .setDaemon(true).build(), AddrUtil.getAddresses(serverPort));
        } catch (IOException e) {
            throw new IllegalStateException("memcached " + serverPort + ": " + e, e);
        }
    }

    private static int exp(Date expdate) {
        return expdate == null ? 0 : (int) (expdate.getTime() / 1000);
    }

    private static boolean done(Future<Boolean> f) {
        try {
            return Boolean.TRUE.equals(f.get());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean set(String key, Object value) {
        return set(key, value, null);
    }

    @Override
    public boolean set(String key, Object value, Date expdate) {
        return done(client.set(key, exp(expdate), value));
    }

    @Override
    public boolean cas(String key, CasValue<Object> value) {
        return cas(key, value, null);
    }

    @Override
    public boolean cas(String key, CasValue<Object> value, Date expdate) {
        return client.cas(key, value.getCas(), exp(expdate), value.getValue()) == CASResponse.OK;
    }

    @Override
    public boolean append(String key, Object value) {
        return done(client.append(key, value));
    }

    @Override
    public Object get(String key) {
        return client.get(key);
    }

    @Override
    public boolean delete(String key) {
        return done(client.delete(key));
    }

    @Override
    public Map<String, Object> getMulti(String[] keys) {
        return client.getBulk(keys);
    }

    @Override
    public boolean add(String key, Object value) {
        return add(key, value, null);
    }

    @Override
    public boolean add(String key, Object value, Date expdate) {
        return done(client.add(key, exp(expdate), value));
    }

    @Override
    public long incr(String key) {
        return incr(key, 1);
    }

    @Override
    public long incr(String key, long inc) {
        return client.incr(key, inc);
    }

    @Override
    public long decr(String key) {
        return decr(key, 1);
    }

    @Override
    public long decr(String key, int inc) {
        return client.decr(key, inc);
    }

    @Override
    public CasValue<Object> gets(String key) {
        CASValue<Object> v = client.gets(key);
        return v == null ? null : new CasValue<Object>(v.getCas(), v.getValue());
    }

    /** Each found key maps to its CasValue. */
    @Override
    public Map<String, Object> getsMulti(String[] keys) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (String key : keys) {
            CasValue<Object> v = gets(key);
            if (v != null) {
                values.put(key, v);
            }
        }
        return values;
    }
}
