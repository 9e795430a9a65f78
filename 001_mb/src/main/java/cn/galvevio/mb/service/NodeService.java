/*
 * Declares node-level user operations: subscribe and cancel, quota and limit settings, ping-pong
 * counts over lists of fids, subscriber listing and user lookups. Most methods return their result
 * as a String, while getAuthOnOff, getMySubscribeList, getUserInfo, getSubscribesCustomGroup,
 * isUserExist, isVidExist and checkUserVerified return other types.
 */
package cn.galvevio.mb.service;

import cn.galvevio.mb.UserInfo;

import java.util.List;

public interface NodeService {
	
	public String queryQuotaAmount(long uid, long fid);
	
	public String setFlowLimit(long uid, int amount, int unit);
	
	public String open(long uid);
	
	public String setCircleLimit(long uid, int amount, int unit);
	
	public String addSubscribe(long uid, long fuid, String entry);
	
	/**
	 * Same as the three-argument addSubscribe with an escapeVerify flag added; logout takes the
	 * same flag.
	 */
	public String addSubscribe(long uid, long fuid, String entry, boolean escapeVerify);
	
	public String cancelSubscribe(long uid, long fuid, String entry);
	
	public String isSubscribed(long uid, long fuid);
	
	public String changeQuota(long uid, int amount, int type);
	
	public String getSubscribeNum(long uid);
	
	/**
	 * Pages of count, page 1 first. The overloads below page by a time cursor and by a nextUid
	 * cursor instead.
	 */
	public String getSubscribes(long uid, int count, int page);
	
	public String setReplyType(long uid, int type);
	
	public String setEditModeSwitcher(long uid, String from, String sw);
	
	public String logout(long uid, boolean escapeVerify);	
	
	public int getAuthOnOff();
	
	/**
	 * Ping-pong add and consume take a list of fids with one count and code for all of them, while
	 * getPingPang reads a single fid.
	 */
	public String addPingPang(long uid, List<Long> fids, int count, int code);
	
	public String consumePingPang(long uid, List<Long> fids, int count, int code);
	
	public String getPingPang(long uid, long fid, int code);
	
	public String activeStatuesCheck(long uid, String from);
	
    public List<Long> getMySubscribeList(long vuid);
    
	public String getSubscribes(long uid, String startTime, int count);
	public String setFansToSub(List<Long> fids, int enable);
	
	public UserInfo getUserInfo(long uid);
	
	public String getSubscribesByNextUid(long uid, String nextUid, int count);
	
	public long getSubscribesCustomGroup(long uid, long rid);
	
	public boolean isUserExist(long uid);
	
	public boolean isVidExist(long vuid);
	
    /**
     * 通过相应的unverify控制，屏蔽认证状态认证信息，服务层基本不消失认证结果
     * @param uid
     */
    public void checkUserVerified(long uid);
}
