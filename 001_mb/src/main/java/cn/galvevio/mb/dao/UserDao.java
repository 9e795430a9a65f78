/*
 * Declares user storage calls: read, update and delete a UserInfo by uid, update only its reply
 * type, vid lookups by rid, and batchUpdateFans2sub.
 */
package cn.galvevio.mb.dao;

import cn.galvevio.mb.UserInfo;

import java.util.List;

public interface UserDao {
		  public UserInfo getUserInfo(long uid);
		  public boolean updateUserInfo(UserInfo ui);
		  public int deleteUser(long uid);
		  //单独更新get replytype
		  public boolean updateUserReplyType(UserInfo ui);
		  public int getVid(long rid);
		  public int[] getVidMulti(long[] rids);
		  void setVid(long vid);
		  public List<Long> batchUpdateFans2sub(List<Long> users,int size);
	
		
}
