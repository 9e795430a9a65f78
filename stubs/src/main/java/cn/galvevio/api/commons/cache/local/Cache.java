package cn.galvevio.api.commons.cache.local;

/**
 * Stand-in for the platform's in-process cache interface.
 */
public interface Cache<K, V> {

    V get(K key);

    void put(K key, V value);

    void remove(K key);
}
