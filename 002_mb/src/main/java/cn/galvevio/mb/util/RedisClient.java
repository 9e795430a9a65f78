/*
 * Every command borrows a ShardedJedis from the pool in try-with-resources, so the connection goes
 * back even when Jedis throws, and ShardedJedis routes each key to its server. setServers and then
 * init must run first, because pool stays null until init. A JPipeline instead keeps its
 * connection until sync(). The keyed pipelined method groups keys by server, queues each command
 * through the callback, syncs every server's pipeline and only then reads the replies in key
 * order.
 */
package cn.galvevio.mb.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;
import redis.clients.jedis.ShardedJedisPool;

/**
 * A Jedis pool over the servers given to setServers, each "host:port"; with several servers the
 * keys are sharded among them. init() opens the pool. Jedis exceptions reach the caller as they
 * are.
 */
public class RedisClient {

	/**
	 * Entries are in host:port form; init and getServerList both throw NullPointerException while
	 * this is unset.
	 */
	private String[] servers;
	private ShardedJedisPool pool;

	/**
	 * Runs one command per key in a pipeline; the replies come back in key order.
	 */
	public interface PipelinedCallback {
		/**
		 * pipelined calls get() on the returned Response only after every server's pipeline has
		 * synced, so the callback should just queue its one command and hand back that Response.
		 */
		Response<?> execute(Pipeline pipeline, String key);
	}

	/**
	 * Queued commands go out on sync(), which also hands the connection back.
	 */
	public static class JPipeline {
		/**
		 * Held from pipelined() until sync() closes it, which returns it to the pool.
		 */
		private final ShardedJedis jedis;
		private final ShardedJedisPipeline pipeline;

		private JPipeline(ShardedJedis jedis) {
			this.jedis = jedis;
			this.pipeline = jedis.pipelined();
		}

		/**
		 * Returns this for chaining; here and in set, the Response of the queued command is not
		 * kept.
		 */
		public JPipeline get(String key) {
			pipeline.get(key);
			return this;
		}

		public JPipeline set(String key, String value) {
			pipeline.set(key, value);
			return this;
		}

		public void sync() {
			try {
				pipeline.sync();
			} finally {
				// Sits in finally so the connection goes back to the pool even when sync throws.
				jedis.close();
			}
		}
	}

	public void setServers(String[] servers) {
		this.servers = servers;
	}

	public void init() {
		List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
		for (String server : servers) {
			int pos = server.lastIndexOf(':');
			shards.add(new JedisShardInfo(server.substring(0, pos), Integer.parseInt(server.substring(pos + 1))));
		}
		pool = new ShardedJedisPool(new GenericObjectPoolConfig(), shards);
	}

	public List<String> getServerList() {
		// A fixed-size view over the array, not a copy.
		return Arrays.asList(servers);
	}

	public void set(final byte[] key, final byte[] value) {
		try (ShardedJedis j = pool.getResource()) {
			j.set(key, value);
		}
	}

	public void set(final String key, final String value) {
		try (ShardedJedis j = pool.getResource()) {
			j.set(key, value);
		}
	}

	/**
	 * Sends one DEL per key on the one borrowed connection, so each key reaches its own server.
	 * The sum counts the keys that existed: del("a", "b") with only a present gives 1. No keys
	 * gives 0.
	 */
	public long del(final String... keys) {
		long n = 0;
		try (ShardedJedis j = pool.getResource()) {
			for (String key : keys) {
				n += j.del(key);
			}
		}
		return n;
	}

	public Long hset(final String key, final String field, final String value) {
		try (ShardedJedis j = pool.getResource()) {
			return j.hset(key, field, value);
		}
	}

	public String hget(final String key, final String field) {
		try (ShardedJedis j = pool.getResource()) {
			return j.hget(key, field);
		}
	}

	public Map<String, String> hgetAll(final String key) {
		try (ShardedJedis j = pool.getResource()) {
			return j.hgetAll(key);
		}
	}

	public Long hdel(final String key, final String field) {
		try (ShardedJedis j = pool.getResource()) {
			return j.hdel(key, field);
		}
	}

	public Long hincrBy(final String key, final String field, final long value) {
		try (ShardedJedis j = pool.getResource()) {
			return j.hincrBy(key, field, value);
		}
	}

	public List<String> hmget(final String key, final String... fields) {
		try (ShardedJedis j = pool.getResource()) {
			return j.hmget(key, fields);
		}
	}

	public byte[] get(final byte[] key) {
		try (ShardedJedis j = pool.getResource()) {
			return j.get(key);
		}
	}

	public String get(final String key) {
		try (ShardedJedis j = pool.getResource()) {
			return j.get(key);
		}
	}

	/**
	 * Uses a GET per key instead of MGET because the keys may sit on different servers. A missing
	 * key leaves null at its position, so the list matches keys in length.
	 */
	public List<String> mget(final String... keys) {
		List<String> values = new ArrayList<String>(keys.length);
		try (ShardedJedis j = pool.getResource()) {
			for (String key : keys) {
				values.add(j.get(key));
			}
		}
		return values;
	}

	public Long incrBy(final String key, final long value) {
		try (ShardedJedis j = pool.getResource()) {
			return j.incrBy(key, value);
		}
	}

	public Long incr(final String key) {
		try (ShardedJedis j = pool.getResource()) {
			return j.incr(key);
		}
	}

	public JPipeline pipelined() {
		return new JPipeline(pool.getResource());
	}

	/**
	 * Example: keys [a, b, c], with a and c on server X and b on Y, make two pipelines and
	 * responses [ra, rb, rc]. After X and Y sync, the replies come back in that same key order.
	 * Pipelines are keyed by Jedis object identity, one per shard object. An empty key list gives
	 * an empty list.
	 */
	public List<Object> pipelined(final List<String> keys, final PipelinedCallback callback) throws Exception {
		try (ShardedJedis j = pool.getResource()) {
			// One pipeline per server; each reply is kept at its key's position.
			Map<Jedis, Pipeline> pipelines = new IdentityHashMap<Jedis, Pipeline>();
			List<Response<?>> responses = new ArrayList<Response<?>>(keys.size());
			for (String key : keys) {
				Jedis shard = j.getShard(key);
				Pipeline pipeline = pipelines.get(shard);
				if (pipeline == null) {
					pipeline = shard.pipelined();
					pipelines.put(shard, pipeline);
				}
				responses.add(callback.execute(pipeline, key));
			}
			// Every pipeline must sync before the first response.get() below, since replies are
			// only read on sync.
			for (Pipeline pipeline : pipelines.values()) {
				pipeline.sync();
			}
			List<Object> replies = new ArrayList<Object>(keys.size());
			for (Response<?> response : responses) {
				replies.add(response.get());
			}
			return replies;
		}
	}

	/**
	 * Same as pipelined; the callback alone chooses the command.
	 */
	public List<Object> pipelinedGet(final List<String> keys, final PipelinedCallback callback) throws Exception {
		return pipelined(keys, callback);
	}

	public List<String> lrange(final String key, final long start, final long end) {
		try (ShardedJedis j = pool.getResource()) {
			return j.lrange(key, start, end);
		}
	}

	public long lpush(final String key, final String... values) {
		try (ShardedJedis j = pool.getResource()) {
			return j.lpush(key, values);
		}
	}

	public long rpush(final String key, final String... values) {
		try (ShardedJedis j = pool.getResource()) {
			return j.rpush(key, values);
		}
	}

	public long llen(final String key) {
		try (ShardedJedis j = pool.getResource()) {
			return j.llen(key);
		}
	}

	public long lrem(final String key, final long count, final String value) {
		try (ShardedJedis j = pool.getResource()) {
			return j.lrem(key, count, value);
		}
	}

	public String lpop(final String key) {
		try (ShardedJedis j = pool.getResource()) {
			return j.lpop(key);
		}
	}

	public String rpop(final String key) {
		try (ShardedJedis j = pool.getResource()) {
			return j.rpop(key);
		}
	}

	public Long expireAt(final String key, final long unixTime) {
		try (ShardedJedis j = pool.getResource()) {
			return j.expireAt(key, unixTime);
		}
	}

	public Long expire(final String key, final int seconds) {
		try (ShardedJedis j = pool.getResource()) {
			return j.expire(key, seconds);
		}
	}

	public long sadd(final String key, final String element) {
		try (ShardedJedis j = pool.getResource()) {
			return j.sadd(key, element);
		}
	}

	public long srem(final String key, final String element) {
		try (ShardedJedis j = pool.getResource()) {
			return j.srem(key, element);
		}
	}

	public boolean sismember(final String key, final String element) {
		try (ShardedJedis j = pool.getResource()) {
			return j.sismember(key, element);
		}
	}

	public Set<String> smembers(final String key) {
		try (ShardedJedis j = pool.getResource()) {
			return j.smembers(key);
		}
	}
}
