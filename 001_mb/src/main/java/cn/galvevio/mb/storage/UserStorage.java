/*
 * Declares per-user storage. It holds two separate limits, one general and one for subscribing. It
 * holds a vid value with a batched lookup over an array of uids. It also offers a bulk status
 * update for fans, and user info read, update and delete.
 */
package cn.galvevio.mb.storage;

import cn.galvevio.mb.Limit;
import cn.galvevio.mb.UserInfo;

import java.util.List;

public interface UserStorage {
	public boolean setLimit(long uid, Limit newLimit);
	public boolean setSubscribeLimit(long uid, Limit newLimit);
	
	public Limit getLimit(long uid);
	public Limit getSubscribeLimit(long uid);

    public void setVid(long uid);
    public int getVid(long uid);
    public int[] getVidMulti(long[] uids);

	
	/** 更新自己的粉丝到订阅关系的状态 */
	public List<Long> updateFansToSubStatus(List<Long> fuids, int status);
	
	public boolean isUserExist(long uid);
	public UserInfo getUserInfo(long uid);
	public boolean updateUserInfo(UserInfo userInfo);
	public boolean deleteUserInfo(long uid, boolean isUpdate);
	public boolean updateUserReplyType(UserInfo userInfo);
}
