/*
 * RedisClient subclass that forwards writes to a master client and most reads to a slave client;
 * both must be injected through setMaster and setSlave before any call. Reads routed to the slave
 * may not yet show a write just made through the master. Any RedisClient method not overridden
 * here runs on this object itself, not on master or slave.
 */
package cn.galvevio.mb.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RedisMSClient extends RedisClient{
	private RedisClient master;
	private RedisClient slave;

	@Override
	public void set(final byte[] key, final byte[] value) {
		master.set(key, value);
	}

	@Override
	public void set(final String key, final String value) {
		master.set(key, value);
	}

	@Override
	public long del(final String... keys) {
		return master.del(keys);
	}

	@Override
	public Long hset(final String key, final String field, final String value) {
		return master.hset(key, field, value);
	}

	/**
	 * Served by the slave, so a value written with hset moments earlier may not be visible yet.
	 */
	@Override
	public String hget(final String key, final String field) {
		return slave.hget(key, field);
	}

	@Override
	public Map<String, String> hgetAll(final String key){
		return slave.hgetAll(key);
	}

	@Override
	public Long hdel(final String key, final String field) {
		return master.hdel(key, field);
	}

	@Override
	public Long hincrBy(final String key, final String field, final long value) {
		return master.hincrBy(key, field, value);
	}

	@Override
	public List<String> hmget(final String key, final String... fields) {
		return slave.hmget(key,fields);
	}

	@Override
	public byte[] get(final byte[] key) {
		return slave.get(key);
	}

	@Override
	public String get(final String key) {
		return slave.get(key);
	}

	@Override
	public List<String> mget(final String... keys) {
		return slave.mget(keys);
	}

	@Override
	public Long incrBy(final String key, final long value) {
		return master.incrBy(key, value);
	}

	@Override
	public Long incr(final String key) {
		return master.incr(key);
	}

	/**
	 * Returns the master's pipeline, so commands queued on it, reads included, go to the master.
	 */
	@Override
	public RedisClient.JPipeline pipelined() {
		return master.pipelined();
	}

	@Override
	public List<Object> pipelined(final List<String> keys, final RedisClient.PipelinedCallback callback)
			throws Exception {
		return master.pipelined(keys, callback);
	}

	/**
	 * Delegates to the slave's pipelined method, not to its pipelinedGet, passing the same keys
	 * and callback.
	 */
	@Override
	public List<Object> pipelinedGet(final List<String> keys,
			final RedisClient.PipelinedCallback callback) throws Exception {
		return slave.pipelined(keys,callback);
	}

	@Override
	public List<String> lrange(final String key, final long start, final long end) {
		return slave.lrange(key,start,end);
	}

	@Override
	public long lpush(final String key, final String... values) {
		return master.lpush(key, values);
	}

	@Override
	public long rpush(final String key, final String... values) {
		return master.rpush(key, values);
	}

	/**
	 * List length is read from the master, unlike lrange, so the two may disagree while the slave
	 * lags.
	 */
	@Override
	public long llen(final String key) {
		return master.llen(key);
	}

	@Override
	public long lrem(final String key, final long count, final String value) {
		return master.lrem(key, count, value);
	}

	@Override
	public String lpop(final String key) {
		return master.lpop(key);
	}

	@Override
	public String rpop(final String key) {
		return master.rpop(key);
	}

	@Override
	public Long expireAt(final String key, final long unixTime) {
		return master.expireAt(key, unixTime);
	}

	@Override
	public Long expire(final String key, final int seconds) {
		return master.expire(key, seconds);
	}

	@Override
	public long sadd(final String key, final String element) {
		return master.sadd(key, element);
	}

	@Override
	public long srem(final String key, final String element) {
		return master.srem(key, element);
	}

	/**
	 * Set reads (sismember, smembers) go to the master, so they see set writes at once.
	 */
	@Override
	public boolean sismember(final String key, final String element){
		return master.sismember(key, element);
	}

	@Override
	public Set<String> smembers(final String key) {
		return master.smembers(key);
	}

	public void setMaster(RedisClient master) {
		this.master = master;
	}

	public void setSlave(RedisClient slave) {
		this.slave = slave;
	}
	
	/**
	 * Reports only the master's servers.
	 */
	@Override
	public List<String> getServerList(){
		return master.getServerList();
	}
}
