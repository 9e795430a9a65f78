/*
 * Stores GroupCacheStorage entries in Redis under the key fuid_vuid followed by the kind's suffix.
 * It uses the client that cellHelper picks for fuid, so every call for one fuid goes to the same
 * client. setCellHelper must run first, because all three methods dereference cellHelper.
 */
package cn.galvevio.mb.storage.impl;

import cn.galvevio.mb.CellHelper;
import cn.galvevio.mb.storage.GroupCacheStorage;
import cn.galvevio.mb.util.RedisClient;

public class GroupCacheStorageImpl implements GroupCacheStorage {

    /**
     * 3600 * 24 * 30 = 2,592,000 seconds, which is thirty days. set applies this after every
     * write, so rewriting an entry restarts its lifetime.
     */
    private int expireTime = 3600 * 24 * 30;

    private CellHelper cellHelper;

    private String buildKey(long fuid, long vuid, RType rType) {
        // Example: fuid 12, vuid 34 and PAY_GROUP give the key 12_34_2.
        return new StringBuilder().append(fuid).append('_').append(vuid).append(rType.getSuffix()).toString();
    }

    @Override
    public void set(long fuid, long vuid, RType rType, long rid) {
        String key = buildKey(fuid, vuid, rType);
        String value = Long.toString(rid);
        RedisClient rc = cellHelper.getCellRedisClient(fuid);
        rc.set(key, value);
        rc.expire(key, expireTime);

    }

    @Override
    public void del(long fuid, long vuid) {
        RedisClient rc = cellHelper.getCellRedisClient(fuid);
        // del takes no kind, so it removes both kinds for the pair.
        rc.del(new String[] { buildKey(fuid, vuid, RType.CUSTEM_GROUP) });
        rc.del(new String[] { buildKey(fuid, vuid, RType.PAY_GROUP) });
    }

    @Override
    public long get(long fuid, long vuid, RType rType) {
        String key = buildKey(fuid, vuid, rType);
        RedisClient rc = cellHelper.getCellRedisClient(fuid);
        // A key that was never set, was deleted or has expired gives 0; parseLong throws
        // NumberFormatException when the value is not numeric.
        String value = rc.get(key);
        return value == null ? 0 : Long.parseLong(value);
    }

    public void setCellHelper(CellHelper cellHelper) {
        this.cellHelper = cellHelper;
    }

}
