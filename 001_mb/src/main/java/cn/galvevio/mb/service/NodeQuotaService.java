/*
 * Declares quota operations: business quota by type, optionally per uid; ping-pong counts per uid
 * and fid pair; fans and non-fans limits; cell progress read or removed through a caller-supplied
 * RedisClient; and registration, activity and payment times.
 */
package cn.galvevio.mb.service;

import cn.galvevio.mb.FansLimit;
import cn.galvevio.mb.OrderCellProgress;
import cn.galvevio.mb.util.RedisClient;

import java.util.Map;

public interface NodeQuotaService {
    
    public int getBusiness(long businessType);
    
    public int getBusiness(long uid, long businessType);
        
    public boolean addBusiness(long businessType, int quota);    
    
    public int consumeBusiness(long uid, int fid);

    public int getPingPong(long uid, long fid);

    public boolean addPingPong(long uid, long fid, int count);
    
    public boolean clearPingPong(long uid,long fid);//清空指定关注对的pingpong额度。
    
    public boolean consumePingPong(long uid, long fid, int type);

    public FansLimit checkFansLimit(long uid, long fid);
    
    /**
     * The caller chooses which RedisClient is used, both for reading and for removing cell
     * progress.
     */
    public OrderCellProgress getCellProgress(long uid, long fid, RedisClient client);
    
    public boolean removeCellProgress(long uid, long fid, RedisClient client);
    
    public long getRegisTime(long vid, int type);
    
    public void setLastActiveTime(Long uid, Long time);
    
    public void setLastPayTime(Long uid, Long time);
    
    /**
     * Non-fans limits travel as a string-to-string map in update, check and get.
     */
    public boolean updateNonfansLimit(long uid, Map<String, String> nonfansLimit);
    
    public boolean checkNonfansLimit(Map<String, String> nonfansLimit);
    
    public Map<String, String> getNonfansLimit(long uid);
    	
}
