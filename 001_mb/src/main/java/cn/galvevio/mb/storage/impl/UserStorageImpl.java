/*
 * Serves user records and per-user vid numbers through layered caches, with the DAOs as the source
 * of truth. Vid reads check a process-local cache, then memcache under the key uid + ".vid", then
 * the database, and fill the faster layers on a miss. User records are cached in memcache under
 * the plain uid string. Writes go to the database first and then delete the cached copies so the
 * next read reloads them. A missing user is cached as an empty UserInfo whose uid is 0, so later
 * reads skip the database, and getUserInfo turns that marker back into null.
 */
package cn.galvevio.mb.storage.impl;

import cn.galvevio.api.commons.cache.MemcacheClient;
import cn.galvevio.api.commons.cache.local.Cache;
import cn.galvevio.api.commons.cache.local.DefaultCache;
import cn.galvevio.mb.Limit;
import cn.galvevio.mb.UserInfo;
import cn.galvevio.mb.dao.OrderDao;
import cn.galvevio.mb.dao.UserDao;
import cn.galvevio.mb.storage.UserStorage;
import cn.galvevio.mb.util.Constants;
import cn.galvevio.mb.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserStorageImpl implements UserStorage {

	private static final Logger log = LoggerFactory.getLogger(UserStorageImpl.class);
	private UserDao userDao;
	private MemcacheClient cacheUserInfo;
	/**
	 * Local vid copy read before memcache. setVid and deleteUserInfo remove its entry, while
	 * updateUserInfo and updateUserReplyType delete only the memcache keys.
	 */
	private Cache<Long, Integer> vidCache = new DefaultCache<Long, Integer>(
			"CacheVid", 1000000L, 1 * Constants.TIMEOUT_SCALE.get());
	
	private OrderDao orderDao;
	private MemcacheClient cacheOrder;
	
	//不存在的user名单在cacheUserInfo中的过期时间
	//用于解决缓存的穿透问题
	private long nullUserCacheExpireTime = 7 * 24 * 60 * 60 * 1000;
	
	/**
	 * The value is passed as the memcache expiry Date for empty-user markers. The default is 7
	 * days in milliseconds, 604,800,000.
	 */
	public void setNullUserCacheExpireTime(long nullUserCacheExpireTime) {
		this.nullUserCacheExpireTime = nullUserCacheExpireTime;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
	
	public void setCacheUserInfo(MemcacheClient cacheUserInfo) {
		this.cacheUserInfo = cacheUserInfo;
	}

	public void setVidCache(Cache<Long, Integer> vidCache) {
		this.vidCache = vidCache;
	}
	
	public void setOrderDao(OrderDao orderDao) {
		this.orderDao = orderDao;
	}

	public void setCacheOrder(MemcacheClient cacheOrder) {
		this.cacheOrder = cacheOrder;
	}
	
	/**
	 * Deleting the keys first makes isUserExist reload from the database. Absent or closed uids
	 * and uids the DAO reports as failed are collected in a set, so duplicates collapse and input
	 * order is lost. For example, [1, 2, 2] with user 2 closed sends [1] to the DAO and returns
	 * [2].
	 */
	@Override
	public List<Long> updateFansToSubStatus(List<Long> uids, int status) {
		if(uids != null && uids.size() != 0){
			for(long id : uids){
				if(!cacheUserInfo.delete(String.valueOf(id))){
					log.error("Delete user info from mc failed in update fans2sub status func! Uid:"+id);
				}
			}
		}
		// The earlier loop already skips null, but this return keeps null input out of the loops
		// below.
		if(uids == null){
			return new ArrayList<Long>();
		}
		Set<Long> failUids = new HashSet<Long>();
		List<Long> uidsExists = new ArrayList<Long>();
		for(Long uid : uids){
			if(isUserExist(uid)){
				uidsExists.add(uid);
			}else{
				failUids.add(uid);
			}
		}
		List<Long> dbFailUids = userDao.batchUpdateFans2sub(uidsExists, status);
		// isUserExist cached each record before the update, so the keys are deleted again after
		// the database write.
		for(Long uid : uidsExists){
			cacheUserInfo.delete(String.valueOf(uid));
		}
		failUids.addAll(dbFailUids);
		return new ArrayList<Long>(failUids);
	}

	/**
	 * Sends a UserInfo that sets only uid and limit. On success, updateUserInfo clears both
	 * memcache keys for that uid.
	 */
	@Override
	public boolean setLimit(long uid, Limit limit) {
		UserInfo info = new UserInfo();
		info.uid = uid;
		info.limit = limit;
		return updateUserInfo(info);
	}

	@Override
	public Limit getLimit(long uid) {
		// Null both for an unknown uid and for the cached empty marker.
		UserInfo info = getUserInfo(uid);
		return info != null ? info.limit : null;
	}

	@Override
	public boolean setSubscribeLimit(long uid, Limit limit) {
		UserInfo info = new UserInfo();
		info.uid = uid;
		info.subLimit = limit;
		return updateUserInfo(info);
	}

	@Override
	public Limit getSubscribeLimit(long uid) {
		UserInfo info = getUserInfo(uid);
		return info != null ? info.subLimit : null;
	}

	@Override
	public boolean updateUserInfo(UserInfo info) {
		boolean success = userDao.updateUserInfo(info);
		// The database write already succeeded, so a failed cache delete is only logged and the
		// result stays true.
		if(success) {
			try {
				cacheUserInfo.delete(String.valueOf(info.uid));
				cacheUserInfo.delete(String.valueOf(info.uid)+ ".vid");
			} catch (Exception e) {
				log.warn("error deleting cache user:" + info.uid, e);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean updateUserReplyType(UserInfo info) {
		boolean success = userDao.updateUserReplyType(info);
		// Same write-then-invalidate order as updateUserInfo.
		if(success) {
			try {
				cacheUserInfo.delete(String.valueOf(info.uid));
				cacheUserInfo.delete(String.valueOf(info.uid)+ ".vid");
			} catch (Exception e) {
				log.warn("error deleting cache user:" + info.uid, e);
			}
			return true;
		}
		return false;
	}

	@Override
	public UserInfo getUserInfo(long uid) {
		String key = String.valueOf(uid);
		long start = System.currentTimeMillis();
		long getFromMCTime = 0;
		long getFromDBTime = 0;
		long setMCTime = 0;
		
		UserInfo info = null;
		try {
			long getFromMCTimeStart = System.currentTimeMillis();
			info = (UserInfo) cacheUserInfo.get(key);
			long getFromMCTimeEnd = System.currentTimeMillis();
			getFromMCTime = getFromMCTimeEnd - getFromMCTimeStart;
		} catch (Exception e) {
			log.warn("Get from cacheUserInfo error, uid:"+uid, e);
		}
		// A null here means either a cache miss or a cache error, and both fall through to the
		// database.
		if (info == null) {
			try {
				long getFromDBTimeStart = System.currentTimeMillis();
				info = userDao.getUserInfo(uid);
				long getFromDBTimeEnd = System.currentTimeMillis();
				getFromDBTime = getFromDBTimeEnd - getFromDBTimeStart;
			} catch (Exception e) {
				log.error("Get user info from db error, uid:"+uid, e);
				// Nothing is cached, so the next read asks the database again.
				return null;
			}

			if (info != null) {
				try {
					long setMCTimeStart = System.currentTimeMillis();
					cacheUserInfo.set(key, info);
					long setMCTimeEnd = System.currentTimeMillis();
					setMCTime = setMCTimeEnd - setMCTimeStart;
				} catch (Exception e) {
					log.warn("set into cacheUserInfo error, uid:"+uid, e);
				}
			} else {
				/*
				 * 没有查询到用户信息，缓存一个空信息到memcache
				 */
				info = new UserInfo();
				// Unlike the other memcache calls in this method, this set is outside a try block,
				// so a cache exception reaches the caller.
				cacheUserInfo.set(key, info, new Date(nullUserCacheExpireTime));
			}
		}
		long end = System.currentTimeMillis();
		// Logs the time spent in each stage when the whole lookup exceeds 200 ms.
		if(end - start > 200){
			log.warn("Query user info slow! Total:"+(end-start)+", query mc:"+getFromMCTime+", query db:"+getFromDBTime+", set mc:"+setMCTime);
		}
		// The uid > 0 test turns the empty marker into null.
		return info != null && info.uid > 0 ? info : null;
	}
	
	@Override
	public boolean isUserExist(long uid) {
		UserInfo u = getUserInfo(uid);
		// Closed accounts count as absent, so callers such as getVid and updateFansToSubStatus
		// treat them like unknown users.
		return u != null &&u.status!= UserInfo.STATUS_CLOSED;
	}

	@Override
	public boolean deleteUserInfo(long uid, boolean isDeletedAll) {
		String key = String.valueOf(uid);
		int ret = userDao.deleteUser(uid);
		// If the DAO reports no deleted rows, no cache is touched and false is returned. With
		// isDeletedAll set, each of the user's orders is deleted along with its cached order
		// entry.
		if(ret > 0) {
			vidCache.remove(uid);
			cacheUserInfo.delete(key);
			cacheUserInfo.delete(key + ".vid");
			
			if(!isDeletedAll){
				return true;
			}else{
				List<Long> orderList = orderDao.getUserAllOrder(uid);
				for(long orderItem : orderList){
					orderDao.deleteOrder(orderItem, uid);
					cacheOrder.delete(String.valueOf(orderItem));
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void setVid(long uid) {
		// After the database write, all three cached copies are dropped so the next getVid reads
		// the new value.
		userDao.setVid(uid);
		vidCache.remove(uid);
		cacheUserInfo.delete(String.valueOf(uid));
		cacheUserInfo.delete(uid + ".vid");
	}

	@Override
	public int getVid(long uid) {
		Integer vid = vidCache.get(uid);
		if(vid == null) {
			String key = uid + ".vid";
			Object obj = cacheUserInfo.get(key);
			if(obj == null) {
				vid = userDao.getVid(uid);
				// Absent or closed users get vid 0, and that 0 is cached like any other value.
				if(!isUserExist(uid)){
					vid = 0;
				}
				// A memcache add stores the value only if the key is absent, so it never
				// overwrites a value another process cached first.
				cacheUserInfo.add(
						key, 
						String.valueOf(vid), 
						new Date(Constants.VID_CACHE_EXPIRE_MINUTE * Constants.TIMEOUT_SCALE.get()));
			} else {
				vid = Util.str2int(String.valueOf(obj));
			}
			
			vidCache.put(uid, vid);
		}
		return vid.intValue();
	}
	
	@Override
	public int[] getVidMulti(long[] uids) {
		Map<Long, Integer> vidMap = new HashMap<Long, Integer>();
		List<Long> uidNeedFindInMc = new ArrayList<Long>();
		List<Long> uidNeedFindInDb = new ArrayList<Long>();
		int localHit = 0, mcHit = 0, dbHit = 0, unHit = 0;
		for (long uid : uids) {
			Integer vid = vidCache.get(uid);
			if (vid == null) {// 本地缓存未命中，待查memcache
				uidNeedFindInMc.add(uid);
			} else {
				vidMap.put(uid, vid);
				localHit++;
			}
		}
		if (!uidNeedFindInMc.isEmpty()) {
			int uidNeedFindInMcNum = uidNeedFindInMc.size();
			String[] mcKeys = new String[uidNeedFindInMcNum];
			for (int i = 0; i < uidNeedFindInMcNum; ++i) {// 从缓存中读取，结果放入vidMap，未命中放入uidNeedFindInDb
				mcKeys[i] = uidNeedFindInMc.get(i) + ".vid";
			}
			Map<String, Object> mcCacheResultMap = cacheUserInfo.getMulti(mcKeys);
			for (String key : mcKeys) {
				Object result = mcCacheResultMap.get(key);
				// The uid is recovered from the key by stripping the ".vid" suffix.
				Long uid = Long.valueOf(key.replace(".vid", ""));
				if (result == null) {// 未命中
					uidNeedFindInDb.add(uid);
				} else {// 命中
					// -1 marks an unusable entry: a parse failure or a cached -1 both send the uid
					// to the database.
					int vid = -1;
					try {
						vid = Integer.parseInt(result.toString());
					} catch (Exception ex) {
					}
					if (vid == -1) {// 解析错误也认为是未命中
						uidNeedFindInDb.add(uid);
					} else {// 命中
						++mcHit;
						vidCache.put(uid, vid);
						vidMap.put(uid, vid);
					}
				}
			}
		}
		if (!uidNeedFindInDb.isEmpty()) {
			long[] uidNeedFindInDbArray = new long[uidNeedFindInDb.size()];
			for (int i = 0; i < uidNeedFindInDbArray.length; i++) {
				uidNeedFindInDbArray[i] = uidNeedFindInDb.get(i);
			}
			// 从数据库进行查询
			int[] vidsInDb = userDao.getVidMulti(uidNeedFindInDbArray);
			// DAO results are paired with uidNeedFindInDbArray by index. A 0 counts as unHit but
			// is still cached in both layers.
			for (int i = 0; i < vidsInDb.length; i++) {
				int vid = vidsInDb[i];
				if (vid == 0) {
					unHit++;
				} else {
					dbHit++;
				}
				long uid = uidNeedFindInDbArray[i];
				vidMap.put(uid, vid);
				String key = uid + ".vid";
				cacheUserInfo.add(key, String.valueOf(vid),
						new Date(Constants.VID_CACHE_EXPIRE_MINUTE * Constants.TIMEOUT_SCALE.get()));
				vidCache.put(uid, vid);
			}
		}
		log.debug("get vid multi,local hit:" + localHit + ",mc hit:" + mcHit + ",db hit:" + dbHit + ",unhit:" + unHit);
		int[] rtn = new int[uids.length];
		// Repeated uids in the input all read the same map entry, and an empty input yields an
		// empty array.
		for (int i = 0; i < rtn.length; ++i) {
			long uid = uids[i];
			Integer vid = vidMap.get(uid);
			if (vid != null) {
				rtn[i] = vid;
			}
		}
		return rtn;
	}
}
