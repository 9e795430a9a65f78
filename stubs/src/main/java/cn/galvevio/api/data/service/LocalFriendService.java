package cn.galvevio.api.data.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's friendship service: answers from the follows a caller gives it,
 * kept in memory. An unknown uid follows nobody.
 */
public class LocalFriendService implements FriendService {

    private volatile Map<Long, long[]> follows = new HashMap<Long, long[]>();

    public void setFollows(Map<Long, long[]> follows) {
        this.follows = follows;
    }

    @Override
    public long[] getAttentionIds(long uid, long sinceTime, long maxTime, int page, int count) {
        long[] ids = follows.get(uid);
        return ids == null ? new long[0] : Arrays.copyOf(ids, Math.min(ids.length, count));
    }
}
