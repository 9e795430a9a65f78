package cn.galvevio.api.user.service;

import java.util.Map;

/**
 * Stand-in for the platform's user mapping service interface.
 */
public interface UserMappingService {

    /**
     * One entry per uid asked: true when the user is verified.
     */
    Map<Long, Boolean> getUsersIsVerified(long[] uids);
}
