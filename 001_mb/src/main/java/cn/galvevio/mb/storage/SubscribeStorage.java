/*
 * Declares subscription relations between a uid and its fans. It covers subscribing and
 * unsubscribing, per-fan lookups of stored values, subscription time and status, and counts for
 * all fans or for one group id. Fan lists can be paged by a numeric offset or by a string cursor.
 */
package cn.galvevio.mb.storage;

import java.util.List;
import java.util.Map;

public interface SubscribeStorage {
	public boolean subscribe(long uid, long fansUid, long fansVip);
	public boolean subscribe(long uid, long fansUid, long fansVip, boolean v2subFlag);
	
	public boolean unsubscribe(long uid, long fansUid);
	
	/** 获得指定的最近关注该用户的粉丝的VIP，VIP从订阅表里取得 */
	public Map<Long, Long> getSubscribeValuesByFans(long uid, List<Long> fansUids);
	/** 获得指定的最近关注该用户的粉丝的VIP，VIP从订阅表里取得 */
	public int getSubscribedValue(long uid, long fansUid);
	
	public Map<Long, Long> getSubscribeValues(long uid, List<Long> fansUids);
	
	/** 判断是否有关注，如果有返回关注时间，否则返回-1 */
	public long isSubscribed(long uid, long fansUid);

    /** 判断是否取消订阅，如果有返回true，否则返回false */
    public boolean isUnsubscribed(long uid, long fansUid);
    
	public int getSubscribeCount(long uid);
	
	public int getSubscribeCount(long uid, long gid);
	
	public List<Long> getSubscribes(long uid, int offset, int count);
	
	@Deprecated
	public Map<Long, Long> getSubscribeTime(long uid, List<Long> fansUids);
	
	/**
	 * This overload pages by a cursor string instead of the numeric offset above.
	 */
	public List<Long> getSubscribes(long uid, String cursor,int count);
	
	public List<Long> getSubscribesByNextUid(long uid, String cursor,int count);
	
	public long getSubscribesCustomGroup(long uid, long fansUid);
	
	/**
	 * 返回结果： -1：未关注 0:已关注，未互粉 1:已关注，互粉
	 */
	public int getSubscribStatus(long uid,long fansUid);
	
	public void initSubscribeRedisData(long uid);
}
