package cn.galvevio.api.data.service;

/**
 * Stand-in for the platform's friendship service interface.
 */
public interface FriendService {

    /**
     * The ids uid follows, newest first, at most count of them.
     */
    long[] getAttentionIds(long uid, long sinceTime, long maxTime, int page, int count);
}
