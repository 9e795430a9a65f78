package cn.galvevio.api.mcq;

import cn.galvevio.api.commons.cache.MemcacheClient;

import java.util.List;

/**
 * Stand-in for the platform's message queue writer. The queue speaks the memcache protocol, so a
 * write is a set of the message under the queue key, on the first server that takes it.
 */
public class McqBaseWriter {

    private List<? extends MemcacheClient> clientList;
    private String writeKey;

    public void setClientList(List<? extends MemcacheClient> clientList) {
        this.clientList = clientList;
    }

    public void setWriteKey(String writeKey) {
        this.writeKey = writeKey;
    }

    public void writeMsg(String msg) {
        for (MemcacheClient client : clientList) {
            try {
                if (client.set(writeKey, msg)) {
                    return;
                }
            } catch (RuntimeException e) {
                // the next server is tried
            }
        }
        throw new IllegalStateException("no mcq server took the message for " + writeKey);
    }
}
