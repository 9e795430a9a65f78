package cn.galvevio.mb;

import cn.galvevio.api.commons.redis.jedis.JedisPort;

import java.util.concurrent.Callable;

public abstract class CallbackTask implements Callable<Object>{
    public abstract Object process();
    protected Object obj;
    protected long[] uids;
    protected JedisPort server;

    public CallbackTask(long[] uids, JedisPort server, Object obj) {
        this.uids = uids;
        this.server = server;
        this.obj = obj;
    }

    @Override
    public Object call() throws Exception {
        // The uids go back to UidHash whether or not process throws; an exception reaches the
        // Future, and UidHash then reduces null for this batch.
        Object ret = null;
        try {
            ret = process();
        } finally {
            UidHash.returnUids(uids);
        }
        return ret;
    }
}
