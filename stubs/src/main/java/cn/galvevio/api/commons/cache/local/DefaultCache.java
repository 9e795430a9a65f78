package cn.galvevio.api.commons.cache.local;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's in-process cache: a map that drops an entry timeToLive ms after it
 * was put, and its oldest entries once more than capacity are held.
 */
public class DefaultCache<K, V> implements Cache<K, V> {

    private final String name;
    private final long timeToLive;
    private final Map<K, Object[]> map;

    public DefaultCache(String name, final long capacity, long timeToLive) {
        this.name = name;
        this.timeToLive = timeToLive;
        this.map = new LinkedHashMap<K, Object[]>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Object[]> eldest) {
                return size() > capacity;
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized V get(K key) {
        Object[] entry = map.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            map.remove(key);
            return null;
        }
        return (V) entry[0];
    }

    @Override
    public synchronized void put(K key, V value) {
        map.remove(key);
        map.put(key, new Object[] { value, System.currentTimeMillis() + timeToLive });
    }

    @Override
    public synchronized void remove(K key) {
        map.remove(key);
    }

    @Override
    public String toString() {
        return name;
    }
}
