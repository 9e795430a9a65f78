/*
 * Keeps a capped list of fuid strings in Redis for each key "vuid_rid". The single-fuid push adds
 * at the head and trims from the tail once the list reaches maxCacheCount. The array push replaces
 * the whole list with at most maxCacheCount ids and sets an absolute expiry cacheTimeSeconds
 * ahead, which is 10 days by default. rem removes one matching entry. The RedisClient must be set
 * through its setter before any call.
 */
package cn.galvevio.mb.cache;

import cn.galvevio.api.commons.util.SystemTimer;
import cn.galvevio.mb.util.RedisClient;

public class SubscribeCache {

	private int maxCacheCount = 80;

	public void setMaxCacheCount(int maxCacheCount) {
		this.maxCacheCount = maxCacheCount;
	}

	private long cacheTimeSeconds = 10*24*60*60;

	public void setCacheTimeSeconds(long cacheTimeSeconds) {
		this.cacheTimeSeconds = cacheTimeSeconds;
	}

	private RedisClient cacheSubscribes;
	
	public void setCacheSubscribes(RedisClient cacheSubscribes) {
		this.cacheSubscribes = cacheSubscribes;
	}
	
	/**
	 * 需要考虑队列长度
	 * @param vuid
	 * @param rid
	 * @param fuid
	 */
	public void push(long vuid,long rid,long fuid){
		String key = vuid+"_"+rid;
		int length = (int) cacheSubscribes.llen(key);
		if(length<maxCacheCount){
			cacheSubscribes.lpush(key,new String[]{Long.toString(fuid)});
		}else{
			cacheSubscribes.lpush(key, new String[]{Long.toString(fuid)});
			// Example: with a cap of 80 and a length of 80, n is 1, so the list grows to 81 after
			// lpush and one rpop brings it back to 80.
			int n = length-maxCacheCount+1;
			for(int i=0;i<n;i++){
				cacheSubscribes.rpop(key);
			}
		}
	}
	
	public void rem(long vuid,long rid,long fuid){
		String key = vuid+"_"+rid;
		cacheSubscribes.lrem(key, 1, Long.toString(fuid));
	}
	
	private String[] toStringArr(long[] v,int size){
		// The size is clamped to the array length, so a short array is copied whole and a long one
		// is cut to its first size elements.
		size = size<v.length?size:v.length;
		String[] r = new String[size];
		for(int i=0;i<size;i++){
			r[i] = Long.toString(v[i]);
		}
		return r;
	}
	
	/**
	 * 缓冲数据，需要去除脏数据
	 * @param vuid
	 * @param rid
	 */
	public void push(long vuid,long rid,long[] uids){
		String key = vuid+"_"+rid;
		// Deleting first makes rpush replace the old entries rather than append to them.
		cacheSubscribes.del(key);
		cacheSubscribes.rpush(key, toStringArr(uids,maxCacheCount));
		// expireAt takes epoch seconds, so the millisecond clock is divided by 1000 before the
		// lifetime is added.
		cacheSubscribes.expireAt(key, SystemTimer.currentTimeMillis()/1000+cacheTimeSeconds);
	}
	
}
