/*
 * Supplies a CallbackTask for each uid batch, and the CallbackResult that gathers the batches'
 * outputs.
 */
package cn.galvevio.mb;

import cn.galvevio.api.commons.redis.jedis.JedisPort;

public abstract class CallbackFct {

    public abstract CallbackTask get(long[] uids, JedisPort server, Object obj);
    public abstract CallbackResult getBack();

}
