package cn.galvevio.mb.dao;

import cn.galvevio.mb.UserSubscribes;
import cn.galvevio.mb.module.SubscribeInfo;

import java.util.List;

/**
 * sub_info_uid_xx  sub_add_time_xx
 * 由两个表分开存取，拉取时候从单表拉取。
 * 增加时候，同时插入两个表。
 * 删除时候，先删除add_time表，同时获取uid（需要乐观加锁），然后用uid作为pk删除sub_info_uid表（保证两表一致）。
 * 
 */
public interface SubscribeDao {

	/**
	   * 新增一个subscribe关系
	   * 
	   * @param vuid 用户id
	   * @param rid  存储用户id
	   * @param fuid 被订阅用户id
	   */
		public boolean subscribe(long vuid, long rid, long fuid);
		
		/**
		   * 删除取消一个subscribe关系
		   * 
		   * @param vuid 用户id
		   * @param rid 存储用户id（也就是被订阅用户id）
		   */
		public boolean unsubscribe(long vuid,long rid);
		
		/**
		   * 
		   * @param vuid 粉丝id
		   * @param fuid 被关注的博主id
		   * @return 返回存储id，如果不存在，返回-1,如果存在但不对应，返回负的存储id，如果存在且对应，返回正的存储id
		   */
		public long isSubscribe(long vuid,long fuid);
		
		public int getSubscribeCount(long vuid);
		
		/**
		 * Offset paging; the overloads taking nextUid page from a given uid instead of an offset.
		 */
		public List<Long> getSubscribes(long vuid,int offset,int limit);
		
		public List<Long> getSubscribes(long uid, String nextUid, int limit);
		/**
		 * 
		 * @param vuid
		 * @param startTime  暂没用
		 * @param offset
		 * @param limit
		 * @return
		 */
		public UserSubscribes getSubscribesByAddTimeAsc(long vuid,long startTime,int offset,int limit);
		
		public List<SubscribeInfo> getSubscribeInfos(long vuid,int offset,int limit);
		
		public List<Long> getSubscribesByNextUid(long vuid,String nextUid,int limit);
		
		/**
		 * Reads the custom group stored on the relation between vuid and subscribeUid.
		 */
		public long getSubscribeCustomGroup(long vuid, long subscribeUid);
		/**
		 * Writes the custom group on that same relation.
		 */
		public boolean updateSubscribeCustomGroup(long vuid, long subscribeUid, long customGroup);
		
}
