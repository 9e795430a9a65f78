package cn.galvevio.api.commons.cache;

import cn.vika.memcached.CasValue;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the platform's memcache client interface. A Date expiry is sent as
 * getTime() / 1000 seconds.
 */
public interface MemcacheClient {

    boolean set(String key, Object value);

    boolean set(String key, Object value, Date expdate);

    boolean cas(String key, CasValue<Object> value);

    boolean cas(String key, CasValue<Object> value, Date expdate);

    boolean append(String key, Object value);

    Object get(String key);

    boolean delete(String key);

    Map<String, Object> getMulti(String[] keys);

    boolean add(String key, Object value);

    boolean add(String key, Object value, Date expdate);

    long incr(String key);

    long incr(String key, long inc);

    long decr(String key);

    long decr(String key, int inc);

    CasValue<Object> gets(String key);

    Map<String, Object> getsMulti(String[] keys);
}
