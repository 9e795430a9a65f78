package cn.galvevio.mb.mcq;

import cn.galvevio.api.commons.cache.driver.VikaCacheClient;
import cn.galvevio.api.commons.util.ApiLogger;

import java.util.List;

/**
 * mcq 走 memcache 协议：写消息即 set 到队列 key 上。
 */
public class McqWriter {

    /**
     * Tries the clients in order until one stores msg; throws when none does.
     */
    public void writeMsg(List<VikaCacheClient> clients, String key, String msg) {
        for (VikaCacheClient client : clients) {
            try {
                if (client.set(key, msg)) {
                    return;
                }
            } catch (Exception e) {
                ApiLogger.error("write mcq error, key: " + key, e);
            }
        }
        throw new IllegalStateException("write mcq failed, key: " + key);
    }
}
