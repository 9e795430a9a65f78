/*
 * Manages per-user quota counters and send-limit checks stored in Redis. Account-level values such
 * as quota, times and non-fans counters sit in a hash on the main client, keyed by the uid as
 * text. Per-pair pingpong counters and the QuotaRedisData record sit on a cell Redis that
 * cellHelper chooses by the fans uid, under keys from QuotaRedisData.getKey. Most per-pair methods
 * first check userStorage.isUserExist and return a neutral value for an unknown uid. For non-fans
 * sends, getNonfansLimit loads the hash, checkNonfansLimit throws when the current period's count
 * has reached the limit, and updateNonfansLimit then advances or resets that count.
 */
package cn.galvevio.mb.service.impl;

import cn.galvevio.mb.CellHelper;
import cn.galvevio.mb.FansLimit;
import cn.galvevio.mb.Order;
import cn.galvevio.mb.OrderCellProgress;
import cn.galvevio.mb.UserInfo;
import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.exception.MbException;
import cn.galvevio.mb.module.QuotaRedisData;
import cn.galvevio.mb.service.NodeQuotaService;
import cn.galvevio.mb.storage.UserStorage;
import cn.galvevio.mb.util.Constants;
import cn.galvevio.mb.util.RedisClient;
import cn.galvevio.mb.util.Util;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeQuotaServiceImpl implements NodeQuotaService {

	private static final Logger log = LoggerFactory.getLogger(NodeQuotaServiceImpl.class);

	private RedisClient redisClient;
	private UserStorage userStorage;
	private CellHelper cellHelper;
	/**
	 * Upper bound for a pair's pingpong counter; getPingPong writes back any stored value above
	 * it.
	 */
	private int maxPingPong = 100;
	
	@Override
	public int getBusiness(long uid) {
		String v = redisClient.hget(String.valueOf(uid), Constants.FIELD_QUOTA);
		// A missing quota field reads as 0.
		return v == null ? 0 : Util.str2int(v);
	}
	
	@Override
	public int getBusiness(long uid, long fansUid) {
		// Returns 0 for every pair.
		return 0;
	}
	
	@Override
	public boolean addBusiness(long uid, int amount) {
		// Redis HINCRBY starts a missing field at zero, so the first add creates the quota.
		redisClient.hincrBy(String.valueOf(uid), Constants.FIELD_QUOTA, amount);
		return true;
	}

	@Override
	public int consumeBusiness(long uid, int amount) {
		// Returns the new balance with no lower bound, so consuming 5 from 3 stores and returns
		// -2.
		Long v = redisClient.hincrBy(String.valueOf(uid), Constants.FIELD_QUOTA, -amount);
		return v.intValue();
	}
	
	@Override
	public long getRegisTime(long uid, int regisTimeType) {
		String v = null;
		// Any other type reads nothing and returns 0.
		if (regisTimeType == Constants.REGIS_TIME_TYPE) {
			v = redisClient.hget(String.valueOf(uid), Constants.FIELD_FILE_UPDATE_TIME);
		} else if (regisTimeType == Constants.ACTIVE_TIME_TYPE) {
			v = redisClient.hget(String.valueOf(uid), Constants.FIELD_FILE_PROCESS_TIME);
		}
		return v == null ? 0 : Util.str2long(v, 0);
	}

	@Override
	public void setLastActiveTime(Long uid, Long time) {
		redisClient.hset(String.valueOf(uid), Constants.FIELD_ACTIVE_TIME, String.valueOf(time));
	}
	
	@Override
	public void setLastPayTime(Long uid, Long time) {
		redisClient.hset(String.valueOf(uid), Constants.FIELD_SEND_TIME, String.valueOf(time));
	}
	
	@Override
	public int getPingPong(long uid, long fansUid) {
		if ( !userStorage.isUserExist(uid) ) {
			return 0;
		}
		
		RedisClient cellRedis = cellHelper.getCellRedisClient(fansUid);
		String key = QuotaRedisData.getKey(userStorage, uid, fansUid);
		String v = cellRedis.get(key + "." + QuotaRedisData.FIELD_QUOTA_PINGPONG);
		int c = Util.str2int(v);
		// With maxPingPong 100 and a stored 130, the key is reset to 100 and 100 is returned.
		if (c > maxPingPong) {
			cellRedis.set(key + "." + QuotaRedisData.FIELD_QUOTA_PINGPONG, String.valueOf(maxPingPong));
			log.info("reset pingpong for " + uid + " to " + maxPingPong + ", old value:" + c);
			c = maxPingPong;
		}		
		return c;
	}

	@Override
	public boolean addPingPong(long uid, long fansUid, int amount) {
		if ( !userStorage.isUserExist(uid) ) {
			return false;
		}
		
		RedisClient cellRedis = cellHelper.getCellRedisClient(fansUid);
		// Only checks the count before adding, so 95 plus 10 stores 105; the next getPingPong
		// brings it back to the cap.
		if (this.getPingPong(uid, fansUid) < maxPingPong) {
			cellRedis.incrBy(QuotaRedisData.getKey(userStorage, uid, fansUid) + "." + QuotaRedisData.FIELD_QUOTA_PINGPONG, amount);
		}
		
		return true;
	}
	
	@Override
	public boolean clearPingPong(long uid, long fansUid) {
		if ( !userStorage.isUserExist(uid) ) {
			return false;
		}
		
		RedisClient cellRedis = cellHelper.getCellRedisClient(fansUid);
		cellRedis.set(QuotaRedisData.getKey(userStorage, uid, fansUid) + "." + QuotaRedisData.FIELD_QUOTA_PINGPONG, "0");
		
		return true;
	}
	
	@Override
	public boolean consumePingPong(long uid, long fansUid, int amount) {
		if ( !userStorage.isUserExist(uid) ) {
			return false;
		}
		
		RedisClient cellRedis = cellHelper.getCellRedisClient(fansUid);
		// Decrements first and undoes the change if it goes below zero: count 2 and amount 5 give
		// -3, then adding 5 restores 2 and the method returns false.
		Long v = cellRedis.incrBy(QuotaRedisData.getKey(userStorage, uid, fansUid) + "." + QuotaRedisData.FIELD_QUOTA_PINGPONG, -amount);
		if (v < 0) {
			cellRedis.incrBy(QuotaRedisData.getKey(userStorage, uid, fansUid) + "." + QuotaRedisData.FIELD_QUOTA_PINGPONG, amount);
			return false;
		}
		return true;
	}
	
	@Override
	public FansLimit checkFansLimit(long uid,long fansuid) {
		if ( !userStorage.isUserExist(uid) ) {
			return null;
		}
		
		RedisClient cellRedis = cellHelper.getCellRedisClient(fansuid);
		UserInfo user = userStorage.getUserInfo(uid);
		
		// Created only to get the current day numbers from its createTime.
		Order order = new Order();
		order.setCreateTime(System.currentTimeMillis());
		
		// The per-pair record has no suffix; the pingpong counter lives at the same key plus "."
		// and its field name.
		QuotaRedisData data = new QuotaRedisData(cellRedis.get(QuotaRedisData.getKey(userStorage, uid, fansuid)));
		// The day number of the last counted send and the count sent in that period.
		short day = data.getLastDayLimit();
		short limit = data.getLimit();
		
		FansLimit ret = new FansLimit();
		ret.setCircleLimit(user.limit.amount);
		// Unit 0 is daily, 1 weekly and 2 monthly. For any other unit, only the circle limit is
		// set.
		switch (user.limit.unit) {
		case 0: {
			// Daily: a different day gives the full amount; on the same day, amount 10 with 3 sent
			// gives 7.
			if (day != order.getCreateDay()) {
				ret.setDmNumCanBeSent(user.limit.amount);
			} else {
				ret.setDmNumCanBeSent(user.limit.amount - limit);
			}
		}
		break;
		case 1: {
			// Weekly: a last send before the first day of this week means a new week and the full
			// amount.
			if (day < order.getWeekDay1()) {
				ret.setDmNumCanBeSent(user.limit.amount);
			} else {
				ret.setDmNumCanBeSent(user.limit.amount - limit);
			}
		}
		break;
		case 2: {
			if (day < order.getMonthDay1()) {
				ret.setDmNumCanBeSent(user.limit.amount);
			} else {
				// Monthly: when the count has already reached the amount, dmNumCanBeSent is left
				// at the FansLimit default.
				if (limit < user.limit.amount) {
					ret.setDmNumCanBeSent(user.limit.amount - limit);
				}
			}
		}
		break;
		}
		
		return ret;
	}

	@Override
	public OrderCellProgress getCellProgress(long uid, long orderId, RedisClient cellRedis) {
		
		// Reads the order's progress hash from the given cell Redis; uid plays no part. A missing
		// or empty hash gives null.
		Map<String, String> map = cellRedis.hgetAll(String.valueOf(orderId));
		if (map == null
				|| map.isEmpty()) {
			return null;
		}
		
		OrderCellProgress p = new OrderCellProgress();
		p.setQuotaAmount(Util.str2int(map.get(OrderCellProgress.FIELD_QUOTA_AMOUNT)));
		p.setQuotaConsumed(Util.str2int(map.get(OrderCellProgress.FIELD_QUOTA_CONSUMED)));
		p.setNumSucc(Util.str2int(map.get(OrderCellProgress.FIELD_NUMSUCC)));
		p.setComplete(Util.str2int(map.get(OrderCellProgress.FIELD_COMPLETE)) == 1);
		// The stored time is in seconds and becomes milliseconds; a missing value gives 0.
		p.setCompleteTime(Util.str2long(map.get(OrderCellProgress.FIELD_COMPLETE_TIME), 0) * 1000);		
		return p;
	}

	@Override
	public boolean removeCellProgress(long uid, long orderId,
			RedisClient cellRedis) {
		// Deletes by orderId alone and always returns true.
		cellRedis.del(String.valueOf(orderId));
		return true;
	}
	
	public void setRedisClient(RedisClient redisClient) {
		this.redisClient = redisClient;
	}
	
	public void setUserStorage(UserStorage userStorage) {
		this.userStorage = userStorage;
	}

	public void setMaxPingPong(int maxPingPong) {
		this.maxPingPong = maxPingPong;
	}

	public void setCellHelper(CellHelper cellHelper) {
		this.cellHelper = cellHelper;
	}
	
	
	/* 获取非粉丝限制
	 */
	@Override
	public Map<String, String> getNonfansLimit(long uid) {
		
		// Returns the user's whole hash; checkNonfansLimit reads only the send-limit fields from
		// it.
		return this.redisClient.hgetAll(String.valueOf(uid));
	}
	
	@Override
	public boolean checkNonfansLimit(Map<String, String> limitValues) {
		
		String limit = limitValues.get(Constants.FIELD_SEND_LIMIT);
		// A missing limit or unit means non-fans sending is not allowed. Non-numeric text makes
		// Integer.parseInt throw NumberFormatException.
		if(limit == null || limit.isEmpty()) 
			throw new MbException(ExcepFactor.E_NONFANS_NOT_ALLOWED);
		
		String unitStr = limitValues.get(Constants.FIELD_SEND_LIMIT_UNIT);	
		if(unitStr == null || unitStr.isEmpty())	
			throw new MbException(ExcepFactor.E_NONFANS_NOT_ALLOWED);
		
		String unitSendDayStr = limitValues.get(Constants.FIELD_UNIT_START_DATE);	
		short unitSendDay = Util.str2short(unitSendDayStr, (short) 0);
		int limitNum = Integer.parseInt(limit);
		int unit = Integer.parseInt(unitStr);
		
		// now identifies the current period for the unit, and it is computed the same way as in
		// updateNonfansLimit so the two agree.
		short now = 0;
		switch(unit)
		{
		case 0:
			now = Util.getDayNum(new Date().getTime());
			break;
		case 1:
			now = Util.getWeekDayNum(new Date().getTime())[0];
			break;
		case 2:
			now = Util.getMonthDay1(new Date().getTime());
			break;
		default:
			throw new MbException(ExcepFactor.E_NONFANS_NOT_ALLOWED);
		}
		
		String unitSendNumStr = limitValues.get(Constants.FIELD_UNIT_SEND_NUM);
		short unitSendNum = Util.str2short(unitSendNumStr, (short) 0);
		// A stored start that is not the current period means a fresh period, so with limit 5 a
		// stale count of 5 passes, while the same count in the current period throws
		// E_NONFANS_LIMIT.
		if(now != unitSendDay) 
			unitSendNum = 0;	
		
		if(unitSendNum >= limitNum)
			throw new MbException(ExcepFactor.E_NONFANS_LIMIT);
		
		return true;
	}
	
	
	/* 更新非粉丝发送计数
	 * 
	 */
	@Override
	public boolean updateNonfansLimit(long uid, Map<String, String> limitValues) {
	
		// Works from the map passed in, as read before the check, rather than rereading Redis.
		String key = String.valueOf(uid);
		String unitStr = limitValues.get(Constants.FIELD_SEND_LIMIT_UNIT);	
		
		if(unitStr == null || unitStr.isEmpty())	
			throw new MbException(ExcepFactor.E_NONFANS_NOT_ALLOWED);
		
		int unit = Integer.parseInt(unitStr);
		short now = 0;
		
		switch(unit)
		{
		case 0:
			now = Util.getDayNum(new Date().getTime());
			break;
		case 1:
			now = Util.getWeekDayNum(new Date().getTime())[0];
			break;
		case 2:
			now = Util.getMonthDay1(new Date().getTime());
			break;
		default:
			throw new MbException(ExcepFactor.E_NONFANS_NOT_ALLOWED);
		}
		
		String unitSendDayStr = limitValues.get(Constants.FIELD_UNIT_START_DATE);	
		short unitSendDay = Util.str2short(unitSendDayStr, (short) 0);
		
		// A new period stores its start and a count of 1; within the same period the count is
		// incremented.
		if(now != unitSendDay) {
			this.redisClient.hset(key,Constants.FIELD_UNIT_START_DATE,String.valueOf(now));
			this.redisClient.hset(key,Constants.FIELD_UNIT_SEND_NUM,"1");
		}
		else {
			this.redisClient.hincrBy(key, Constants.FIELD_UNIT_SEND_NUM, 1);
		}
		
		return true;
	}
	
	
	
}
