package cn.galvevio.api.commons.redis.jedis;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the platform's Jedis connection that serves a range of hash slots, from minSlot to
 * maxSlot inclusive.
 */
public class JedisPort extends Jedis {

    private final int minSlot;
    private final int maxSlot;

    public JedisPort(String host, int port, int minSlot, int maxSlot) {
        super(host, port);
        this.minSlot = minSlot;
        this.maxSlot = maxSlot;
    }

    public boolean contains(int slot) {
        return slot >= minSlot && slot <= maxSlot;
    }
}
