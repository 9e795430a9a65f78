/*
 * Records subscriptions through the DAO and mirrors each one into a Redis mark on the cell picked
 * by the subscribed-to user. The mark's key is QuotaRedisData's key plus the subscribe field, and
 * its value is the subscribe time in seconds or the unsubscribe flag. Subscribe and unsubscribe
 * write the DAO first, then the mark, then a per-user counter in a hash and, when configured, a
 * capped list of recent subscriptions. Status and time reads come from the mark, and pages come
 * from the cached list or the DAO. Marks and counter are written only for users with a positive
 * vid, and initSubscribeRedisData rebuilds both from the DAO in the background.
 */
package cn.galvevio.mb.storage.impl;

import cn.galvevio.mb.CellHelper;
import cn.galvevio.mb.dao.SubscribeDao;
import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.exception.MbException;
import cn.galvevio.mb.mcq.SubGroupMcqWriter;
import cn.galvevio.mb.module.QuotaRedisData;
import cn.galvevio.mb.module.SubscribeInfo;
import cn.galvevio.mb.storage.SubscribeStorage;
import cn.galvevio.mb.storage.UserStorage;
import cn.galvevio.mb.util.Constants;
import cn.galvevio.mb.util.RedisClient;
import cn.galvevio.mb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class SubscribeStorageImpl implements SubscribeStorage {
	private static final Logger log = LoggerFactory.getLogger(SubscribeStorageImpl.class);
	private SubscribeDao subscribeDao;
	private RedisClient redisClient;
	/**
	 * Optional: when null, the recent list is neither kept nor read, and getSubscribes always asks
	 * the DAO.
	 */
	private RedisClient cacheSubscribes;
	/**
	 * Length cap of the cached list, and the largest begin+count that getSubscribes will serve
	 * from it.
	 */
	private int maxCacheCount=80;
	/**
	 * Ten days: 10*24*60*60 = 864000 seconds, added to the current epoch second to set the list's
	 * expiry.
	 */
	private long cacheTimeSeconds=10*24*60*60l;
	private String keySuffix;
	/**
	 * Holds one hash per uid with a count per group rid, read by getSubscribeCount(uid, rid).
	 */
	private RedisClient subGroupCounterRedis;
	private UserStorage userStorage;
	private CellHelper cellHelper;
	/**
	 * Rows read from the DAO per page when initSubscribeRedisData rebuilds marks.
	 */
	private int initRedisDataBatchCount=1000;
	/**
	 * Three fixed threads with an unbounded queue run the rebuild jobs, so extra jobs wait instead
	 * of being refused.
	 */
	protected ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private SubGroupMcqWriter subGroupMcqWriter;
	
	public void setUserStorage(UserStorage userStorage) {
		this.userStorage = userStorage;
	}
	
	@Override
	public boolean subscribe(long uid, long uidFrom, long created_at) {
		return subscribe(uid,uidFrom,created_at,false);
	}
	@Override
	public boolean subscribe(long uid,long uidFrom, long created_at,boolean returnPreSubscribeStatus){
		if(!userStorage.isUserExist(uid)) {
			log.info("filter not exist user:"+uid);
			return false;
		}
		// The mark sits on uidFrom's cell, the same cell every reader of this mark asks.
		RedisClient cellRedis=cellHelper.getCellRedisClient(uidFrom);
		boolean ret=subscribeDao.subscribe(uid, uidFrom, created_at);
		if(userStorage.getVid(uid)>0){
			int tryConnectCount=0;
			// Up to three attempts: a JedisConnectionException waits 500 ms and tries again, and
			// after the third failure the mark stays unwritten without an error; other exceptions
			// leave the method.
			while(tryConnectCount<3){
				try{
					cellRedis.set(
							QuotaRedisData.getKey(userStorage, uid, uidFrom)+"."+QuotaRedisData.FIELD_SUBSCRIBE, 
							String.valueOf(System.currentTimeMillis()/1000));	
				}catch(JedisConnectionException e){
					tryConnectCount++;
					try {
						TimeUnit.MILLISECONDS.sleep(500);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				break;
			}
			// Counter and list change only when the DAO reports a new row, so repeating a
			// subscribe does not count it twice.
			if(ret){
				redisClient.hincrBy(String.valueOf(uid), Constants.FIELD_SUBSCRIBE_COUNT, 1);
				if(cacheSubscribes!=null){
					String key=getSubscribesKey(uid);
					// Newest first; lpush returns the new length, so one rpop of the oldest keeps
					// the list at maxCacheCount, e.g. 81 becomes 80.
					long num=cacheSubscribes.lpush(key,String.valueOf(uidFrom));
					if(num>maxCacheCount){
						cacheSubscribes.rpop(key);
					}
				}
			}else{
				String s=null;
				int tryConnCount=0;
				while(tryConnCount<3){
					try{
						s=cellRedis.get(QuotaRedisData.getKey(userStorage, uid, uidFrom)+"."+QuotaRedisData.FIELD_SUBSCRIBE);
					}catch(JedisConnectionException e){
						tryConnCount++;
						try {
							TimeUnit.MILLISECONDS.sleep(500);
						} catch (InterruptedException e1) {
						}
						continue;
					}
					break;
				}
				// With returnPreSubscribeStatus false, a positive mark makes the call report true
				// even when the DAO added nothing; with it true, the DAO's false stands.
				if(!returnPreSubscribeStatus){
					if(Util.str2long(s, 0)>0){
						ret=true;
					}
				}
			}
		}else{
			return ret;
		}				
		return ret;
	}

	@Override
	public boolean unsubscribe(long uid,long uidFrom){
		if(!userStorage.isUserExist(uid)) {
			log.info("filter not exist user:"+uid);
			return false;
		}
		boolean ret=subscribeDao.unsubscribe(uid, uidFrom);
		if(userStorage.getVid(uid)>0){
			// Read before the mark below overwrites it.
			boolean wasSubscribed=ret || isSubscribed(uid,uidFrom)>0;
			RedisClient cellRedis=cellHelper.getCellRedisClient(uidFrom);
			int tryConnCount=0;
			while(tryConnCount<3){
				try{
					cellRedis.set(QuotaRedisData.getKey(userStorage, uid, uidFrom)+"."+QuotaRedisData.FIELD_SUBSCRIBE, String.valueOf(QuotaRedisData.UNSUBSCRIBE_FLAG));
				}catch(JedisConnectionException e){
					tryConnCount++;
					try {
						TimeUnit.MILLISECONDS.sleep(500);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				break;
			}
			// A removal counts if either the DAO or the mark knew the subscription, so the counter
			// and list shrink once per removal.
			if(wasSubscribed){
				redisClient.hincrBy(String.valueOf(uid), Constants.FIELD_SUBSCRIBE_COUNT, -1);
				if(cacheSubscribes!=null){
					String key=getSubscribesKey(uid);
					cacheSubscribes.lrem(key, 1, String.valueOf(uidFrom));
				}
				ret=true;
			}
		}
		// Runs for every existing uid whatever its vid, dropping uidFrom from all of uid's groups.
		subGroupMcqWriter.writeSubGroupDelFromAllRid(uid, uidFrom);
		return ret;
	}

	@Override
	public Map<Long,Long> getSubscribeValuesByFans(long fid,List<Long> uids) {
		long startTime=System.currentTimeMillis();
		RedisClient cellRedis=cellHelper.getCellRedisClient(fid);
		long[] uidArray=new long[uids.size()];
		for(int i=0;i<uids.size();i++){
			uidArray[i]=uids.get(i);
		}
		String[] rawKeys=QuotaRedisData.getKeysByOriginUser(userStorage, uidArray, fid);
		List<String> keys=new ArrayList<String>(rawKeys.length);
		for(int i=0;i<rawKeys.length;i++){
			keys.add(rawKeys[i]+"."+QuotaRedisData.FIELD_SUBSCRIBE);
		}
		long finishGetKeyTime=System.currentTimeMillis();
		List<Object> retList=null;
		try{
			retList=cellRedis.pipelined(keys, new RedisClient.PipelinedCallback() {
				@Override
				public Response<?> execute(Pipeline pipeline,String key) {
					return pipeline.get(key);
				};
			});
		}catch(Exception e){

		}
		Map<Long,Long> values=new HashMap<Long,Long>();
		if(null != retList){
			for (int i=0;i<uids.size();i++) {
				Object o=retList.get(i);
				if(null!=o){
					long v=Util.str2long((String)o, 0);
					// Seconds become milliseconds, e.g. 1500 gives 1500000; the unsubscribe flag
					// and non-positive values are kept as read, and missing keys are left out.
					if(v>0 && v != QuotaRedisData.UNSUBSCRIBE_FLAG){
						v*=1000l;
					}
					values.put(uids.get(i), v);
				}
			}
		}
		long finishRedisTime=System.currentTimeMillis();
		log.debug("getSubscribeValuesByFans ,get key time:"+(finishGetKeyTime-startTime)
				+",get redis time:"+(finishRedisTime-finishGetKeyTime)+",total:"+(finishRedisTime-startTime));
		return values;
	}
	
	@Override
	public int getSubscribedValue(long uid,long uidFrom) {
		if(!userStorage.isUserExist(uid)) {
			log.info("filter not exist user:"+uid);
			return 0;
		}
		RedisClient cellRedis=cellHelper.getCellRedisClient(uidFrom);
		String s=null;
		int tryConnCount=0;
		while(tryConnCount<3){
			try{
				s=cellRedis.get(QuotaRedisData.getKey(userStorage, uid, uidFrom)+"."+QuotaRedisData.FIELD_SUBSCRIBE);
			}catch(JedisConnectionException e){
				tryConnCount++;
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e1) {
				}
				continue;
			}
			break;
		}
		return Util.str2int(s, 0);
	}

	@Override
	public Map<Long,Long> getSubscribeValues(long uid,List<Long> fids) {
		checkVid(uid);
		Map<RedisClient,List<String>> keyls=new HashMap<RedisClient,List<String>>();
		Map<RedisClient,List<Long>> fidls=new HashMap<RedisClient,List<Long>>();		
		for(Long fid:fids){
			RedisClient cellRedis=cellHelper.getCellRedisClient(fid);
			List<String> keys=keyls.get(cellRedis);
			List<Long> fidss=fidls.get(cellRedis);
			if(null==keys){
				keys=new ArrayList<String>();
				keyls.put(cellRedis,keys);
				fidss=new ArrayList<Long>();
				fidls.put(cellRedis, fidss);
			}
			String key=QuotaRedisData.getKey(userStorage, uid, fid)+"."+QuotaRedisData.FIELD_SUBSCRIBE;
			keys.add(key);
			fidss.add(fid);
		}
		Map<Long,Long> values=new HashMap<Long,Long>();
		List<Object> retList=new ArrayList<Object>();
		for(Map.Entry<RedisClient,List<String>> entry:keyls.entrySet()){
			RedisClient cellRedis=entry.getKey();
			List<String> keys=entry.getValue();
			try{
				retList=cellRedis.pipelined(entry.getValue(), new RedisClient.PipelinedCallback() {
					@Override
					public Response<?> execute(Pipeline pipeline,String key) {
						return pipeline.get(key);
					};
				});
			}catch(Exception e){
				// No values of this cell, rather than those of the cell before it.
				retList=null;
			}
			List<Long> fidss=fidls.get(cellRedis);
			if(null!=retList){
				for (int i = 0; i < keys.size(); i++) {
					Object o=retList.get(i);
					if(null!=o){
						long v=Util.str2long((String)o, 0);
						if(v>0 && v != QuotaRedisData.UNSUBSCRIBE_FLAG){
							v=v*1000l;
						}
						values.put(fidss.get(i), v);
					}
				}
			}
		}
		return values;
	}

	private void checkVid(long uid) {
		// Refuses users whose vid is 0, for whom subscribe never writes marks.
		int vid=userStorage.getVid(uid);
		if(vid==0){
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
	}

	@Override
	public int getSubscribStatus(long uid,long uidFrom){
		
		if(!userStorage.isUserExist(uid)) {
			log.info("filter not exist user:"+uid);
			return 0;
		}
		
		RedisClient cellRedis=cellHelper.getCellRedisClient(uidFrom);
		String s=null;
		int tryConnCount=0;
		while(tryConnCount<3){
			try{
				s=cellRedis.get(QuotaRedisData.getKey(userStorage, uid, uidFrom)+"."+QuotaRedisData.FIELD_SUBSCRIBE);
			}catch(JedisConnectionException e){
				tryConnCount++;
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e1) {
				}
				continue;
			}
			break;
		}
		if(null==s){
			return 0;
		}
		if(s.equals(String.valueOf(QuotaRedisData.UNSUBSCRIBE_FLAG))){
			return 1;
		}else{
			return 2;
		}
	}
	
	@Override
	public long isSubscribed(long uid, long uidFrom) {
		if(!userStorage.isUserExist(uid)) {
			log.info("filter not exist user:"+uid);
			return 0;
		}
		if(userStorage.getVid(uid)==0){
			return subscribeDao.isSubscribe(uid, uidFrom);
		}
		RedisClient cellRedis=cellHelper.getCellRedisClient(uidFrom);
		String s=null;
		int tryConnCount=0;
		while(tryConnCount<3){
			try{
				s=cellRedis.get(QuotaRedisData.getKey(userStorage, uid, uidFrom)+"."+QuotaRedisData.FIELD_SUBSCRIBE);
			}catch(JedisConnectionException e){
				tryConnCount++;
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e1) {
				}
				continue;
			}
			break;
		}
		if(s!=null && !s.equals(String.valueOf(QuotaRedisData.UNSUBSCRIBE_FLAG))){
			return Util.str2long(s, 0)*1000; 
		}						
		return 0;
	}

	@Override
	public boolean isUnsubscribed(long uid,long uidFrom){
		if(!userStorage.isUserExist(uid)) {
			log.info("filter not exist user:"+uid);
			return false;
		}
		RedisClient cellRedis=cellHelper.getCellRedisClient(uidFrom);
		String s=null;
		int tryConnCount=0;
		while(tryConnCount<3){
			try{
				s=cellRedis.get(QuotaRedisData.getKey(userStorage, uid, uidFrom)+"."+QuotaRedisData.FIELD_SUBSCRIBE);
			}catch(JedisConnectionException e){
				tryConnCount++;
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e1) {
				}
				continue;
			}
			break;
		}
		// A missing mark parses to the default 0 before it is compared with the flag.
		return Util.str2long(s, 0)==QuotaRedisData.UNSUBSCRIBE_FLAG;
	}
	
	@Override
	public int getSubscribeCount(long uid) {
		String v = redisClient.hget(String.valueOf(uid), Constants.FIELD_SUBSCRIBE_COUNT);
		return v == null ? 0 : Util.str2int(v);
	}

	/**
	 * Unparsable entries become 0; a null list stays null.
	 */
	private List<Long> toLongList(List<String> list) {
		if (list == null)
			return null;
		List<Long> l = new ArrayList<Long>();
		for (String s : list) {
			l.add(Util.str2long(s, 0));
		}
		return l;
	}

	private List<String> toStrList(List<Long> list) {
		if (list == null)
			return null;
		List<String> l = new ArrayList<String>();
		for (Long n : list) {
			l.add(String.valueOf(n));
		}
		return l;
	}
	
	/**
	 * List key is the uid plus keySuffix when set, e.g. uid 42 with suffix ".s" gives "42.s".
	 */
	private String getSubscribesKey(long uid){
		String key=String.valueOf(uid);
		if(keySuffix!=null){
			key+=keySuffix;
		}
		return key;
	}

	@Override
	public List<Long> getSubscribes(long uid, int begin, int count) {
		checkVid(uid);
		if(cacheSubscribes!=null && begin+count<=maxCacheCount){
			String key=getSubscribesKey(uid);
			long len=cacheSubscribes.llen(key);
			int countRedis=-1;
			// Empty or expired list: fill it with the DAO's first maxCacheCount rows and answer
			// from those; e.g. 25 rows, begin 20, count 10 gives subList(20, 25).
			if(len==0){
				List<Long> list=subscribeDao.getSubscribes(uid, 0, maxCacheCount);
				// Redis refuses a push of no values, so a user with none leaves the list empty.
				long cacheLen=list.isEmpty()?0:cacheSubscribes.rpush(key, toStrList(list).toArray(new String[list.size()]));
				// expireAt takes an absolute epoch second; for a user with no rows the key does
				// not exist, so nothing is set and the next call loads again.
				cacheSubscribes.expireAt(key,System.currentTimeMillis()/1000 + cacheTimeSeconds);
				if(log.isInfoEnabled()){
					log.info("getSubscribes init cache, uid:"+uid+", cacheLen:"+cacheLen+", begin:"+begin+", count:"+count);
				}
				if(begin>=list.size()){
					return Collections.emptyList();
				}else{
					return list.subList(begin, begin+count<list.size()?begin+count:list.size());
				}
			}
			if(len>=begin+count){
				return toLongList(cacheSubscribes.lrange(key, begin, begin+count-1));
			}else{
				// A short list is trusted only when the counter says it holds every subscription;
				// lrange then returns what is left, possibly nothing.
				if((countRedis=getSubscribeCount(uid))==len ){
					return toLongList(cacheSubscribes.lrange(key, begin, begin+count-1));
				}else{
					if(log.isInfoEnabled()){
						log.info("getSubscribes query from db, uid:"+uid+", countRedis:"+countRedis+", begin:"+begin+", count:"+count);
					}
					return subscribeDao.getSubscribes(uid,begin,count);				
				}
			}
		}else{
			return subscribeDao.getSubscribes(uid,begin,count);
		}
	}

	@Override
	public List<Long> getSubscribes(long uid, String start_time, int count) {
		return subscribeDao.getSubscribes(uid, start_time, count);
	}

	@Override
	public List<Long> getSubscribesByNextUid(long uid, String next_uid,
			int count) {
		return subscribeDao.getSubscribesByNextUid(uid, next_uid, count);
	}

	@Override
	public long getSubscribesCustomGroup(long uid, long uidFrom) {
		return subscribeDao.getSubscribeCustomGroup(uid, uidFrom);
	}
	
	@Override
	public Map<Long, Long> getSubscribeTime(long uid, List<Long> fids) {
		Map<Long,Long> map=new HashMap<Long, Long>();
		for(Long fid:fids){
			map.put(fid, isSubscribed(uid, fid));
		}
		return map;
	}

	public void setSubscribeDao(SubscribeDao subscribeDao) {
		this.subscribeDao = subscribeDao;
	}

	public void setRedisClient(RedisClient redisClient) {
		this.redisClient = redisClient;
	}

	public void setCacheSubscribes(RedisClient cacheSubscribes) {
		this.cacheSubscribes = cacheSubscribes;
	}

	public void setMaxCacheCount(int maxCacheCount) {
		this.maxCacheCount = maxCacheCount;
	}

	public void setKeySuffix(String keySuffix) {
		this.keySuffix = keySuffix;
	}

	public void setCacheTimeSeconds(long cacheTimeSeconds) {
		this.cacheTimeSeconds = cacheTimeSeconds;
	}

	public void setCellHelper(CellHelper cellHelper) {
		this.cellHelper = cellHelper;
	}

	
	public void setSubGroupMcqWriter(SubGroupMcqWriter subGroupMcqWriter) {
		this.subGroupMcqWriter = subGroupMcqWriter;
	}

	/**
	 * All or nothing: a null list or any non-numeric entry gives an empty array.
	 */
	public long[] toLongArr(List<String> list) {
		if(null == list){
			return new long[0];
		}
		long[] ret = new long[list.size()];
		int i = 0;
		try{
			for (String str : list) {
				ret[i++] = Long.parseLong(str);
			}
		}catch(Exception e){
			return new long[0];
		}
		return ret; 
	}
	
	@Override
	public int getSubscribeCount(long uid, long rid) {
		String v = subGroupCounterRedis.hget(String.valueOf(uid), String.valueOf(rid));
		return v == null ? 0 : Util.str2int(v);
	}

	public void setSubGroupCounterRedis(RedisClient subGroupCounterRedis) {
		this.subGroupCounterRedis = subGroupCounterRedis;
	}

	@Override
	public void initSubscribeRedisData(final long uid) {
		executor.execute(new Runnable(){
			@Override
			public void run() {
				int begin=0;
				int total=0;
				long ts=System.currentTimeMillis();
				while(true){
					int count=initRedisDataBatchCount;
					Map<RedisClient,RedisClient.JPipeline> jps=new HashMap<RedisClient, RedisClient.JPipeline>();					
					// Pages by offset, and begin moves forward by the rows just read.
					List<SubscribeInfo> infos=subscribeDao.getSubscribeInfos(uid, begin, count);
					for(SubscribeInfo info:infos){
						RedisClient cellRedis=cellHelper.getCellRedisClient(info.uid);
						RedisClient.JPipeline jp=jps.get(cellRedis);
						if(jp==null){
							jp=cellRedis.pipelined();
							jps.put(cellRedis, jp);
						}
						String key=QuotaRedisData.getKey(userStorage, uid, info.uid);
						// Stores info.time/1000, the seconds form that readers multiply back by
						// 1000.
						jp.get(key).set(key+"."+QuotaRedisData.FIELD_SUBSCRIBE, String.valueOf(info.time/1000));
					}
					for(RedisClient.JPipeline jp:jps.values()){
						jp.sync();
					}
					total+=infos.size();
					log.info("initSubscribeRedisData, uid:"+uid+", begin:"+begin+", total:"+total+", time:"+(System.currentTimeMillis()-ts));
					// A short page ends the loop: with 1000 per page and 2500 rows, pages of 1000,
					// 1000 and 500 end after the third; with exactly 2000 rows, a third empty read
					// ends it.
					if(infos.size()<count)
						break;
					begin+=infos.size();
				}
				log.info("initSubscribeRedisData complete! uid:"+uid+", begin:"+begin+", total:"+total+", time:"+(System.currentTimeMillis()-ts));
				// Overwrites the counter with the rebuilt total once all pipelines have synced.
				redisClient.hset(String.valueOf(uid), Constants.FIELD_SUBSCRIBE_COUNT, String.valueOf(total));
			}
		});
		
	}

	public void setInitRedisDataBatchCount(int initRedisDataBatchCount) {
		this.initRedisDataBatchCount = initRedisDataBatchCount;
	}

}
