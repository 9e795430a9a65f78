package cn.galvevio.api.user.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's user mapping service: the verified uids come from the settings.
 */
public class LocalUserMappingService implements UserMappingService {

    private volatile Set<Long> verifiedUids = new HashSet<Long>();

    public void setVerifiedUids(long[] uids) {
        Set<Long> set = new HashSet<Long>();
        for (long uid : uids) {
            set.add(uid);
        }
        this.verifiedUids = set;
    }

    @Override
    public Map<Long, Boolean> getUsersIsVerified(long[] uids) {
        Map<Long, Boolean> result = new HashMap<Long, Boolean>();
        for (long uid : uids) {
            result.put(uid, verifiedUids.contains(uid));
        }
        return result;
    }
}
