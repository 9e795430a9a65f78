/*
 * Keeps uids in one Redis set under a fixed key, with add, remove, list and membership check.
 * Redis errors are logged and turned into return values rather than thrown.
 */
package cn.galvevio.mb.storage.impl;

import cn.galvevio.mb.storage.UserFollowToSubStorage;
import cn.galvevio.mb.util.RedisClient;

import java.util.Set;

import org.apache.log4j.Logger;

public class UserFollowToSubStorageImpl implements UserFollowToSubStorage {
	
	private Logger log = Logger.getLogger(UserFollowToSubStorageImpl.class);
	/**
	 * One set for all users; each uid is stored as its decimal string.
	 */
	private static final String KEY_NEW_FOLLOW_TO_SUB_USER_LIST = "follow_to_subscribe";
	private RedisClient redisClient;
	
	public void setRedisClient(RedisClient redisClient) {
		this.redisClient = redisClient;
	}
	
	@Override
	public boolean registUserToFollow2Sub(long uid) {
		String element = String.valueOf(uid);
		try {
			redisClient.sadd(KEY_NEW_FOLLOW_TO_SUB_USER_LIST, element);
			return true;
		} catch (Exception e) {
			log.error("regist user to follow to sub error! Uid:" + uid, e);
		}
		return false;
	}

	@Override
	public boolean unregistUserFromFollow2Sub(long uid) {
		String element = String.valueOf(uid);
		try {
			redisClient.srem(KEY_NEW_FOLLOW_TO_SUB_USER_LIST, element);
			return true;
		} catch (Exception e) {
			log.error("unregist user from follow to sub error! Uid:" + uid, e);
		}
		return false;
	}

	@Override
	public Set<String> showFollow2SubList() {
		try {
			return redisClient.smembers(KEY_NEW_FOLLOW_TO_SUB_USER_LIST);
		} catch (Exception e) {
			log.error("get follow to sub list error!", e);
		}
		return null;
	}

	@Override
	public boolean isUserInFollow2Sub(long uid) {
		String element = String.valueOf(uid);
		try {
			return redisClient.sismember(KEY_NEW_FOLLOW_TO_SUB_USER_LIST, element);
		} catch (Exception e) {
			log.error("check user is in follow to sub list error! Uid:" + uid, e);
		}
		return false;
	}

}
