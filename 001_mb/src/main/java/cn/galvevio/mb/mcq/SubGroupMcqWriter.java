/*
 * Builds JSON messages describing changes to a user's custom follow groups and hands them to the
 * inherited writeMsg, along with the configured client list and write key. Each public write
 * method first checks a static switch shared by every instance, so turning it off silences all
 * writers at once. clientList and writeKey must be set through their setters before any write.
 */
package cn.galvevio.mb.mcq;

import cn.galvevio.api.commons.cache.driver.VikaCacheClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubGroupMcqWriter extends McqWriter {

    private static AtomicBoolean write = new AtomicBoolean(true);
    
    protected List<VikaCacheClient> clientList;
    protected String writeKey;

    /**
     * Returns the value read back after setting, which is the value just written unless another
     * thread changed it in between.
     */
    public static boolean setWrite(boolean write) {
        SubGroupMcqWriter.write.set(write);
        return SubGroupMcqWriter.write.get();
    }
    
    public static boolean getWrite() {
        return write.get();
    }
    
    public void setClientList(List<VikaCacheClient> clientList) {
        this.clientList = clientList;
    }

    public void setWriteKey(String writeKey) {
        this.writeKey = writeKey;
    }
    
    /**
     * 取消关注的时候清除自定义分组中的信息。
     */
    public void writeSubGroupDelFromAllRid(long vuid, long fuid) {
        // With the switch off the message is dropped silently, not queued.
        if (!write.get()) {
            return;
        }
        JsonBuilder jb = new JsonBuilder();
        // Type codes used by this class: 1 add, 2 remove from one group, 3 remove from all groups,
        // 4 move, 5 delete a group; type 3 omits rid and type 5 omits fuid.
        jb.append("type", 3);
        jb.append("vuid", vuid);
        jb.append("fuid", fuid);
        writeSubGroupMcq(jb.flip().toString());
    }
    
    /**
     * 从自定义分组中删除。
     */
    public void writeSubGroupDel(long vuid, long fuid, long rid) {
        if (!write.get()) {
            return;
        }
        JsonBuilder jb = new JsonBuilder();
        jb.append("type", 2);
        jb.append("vuid", vuid); 
        jb.append("rid", rid);
        jb.append("fuid", fuid);
        writeSubGroupMcq(jb.flip().toString());
    }
    
    /**
     * 添加到某一个自定义分组中。
     */
    public void writeSubGroupAdd(long vuid, long fuid, long rid) {
        if (!write.get()) {
            return;
        }
        JsonBuilder jb = new JsonBuilder();
        jb.append("type", 1);
        jb.append("vuid", vuid);
        jb.append("rid", rid);
        jb.append("fuid", fuid);
        writeSubGroupMcq(jb.flip().toString());
    }
    
    /**
     * 移动到某一个自定义分组中。
     */
    public void writeSubGroupMv(long vuid, long fuid, long rid) {
        if (!write.get()) {
            return;
        }
        JsonBuilder jb = new JsonBuilder();
        jb.append("type", 4);
        jb.append("vuid", vuid);
        jb.append("rid", rid);
        jb.append("fuid", fuid);
        writeSubGroupMcq(jb.flip().toString());
    }
    
    /**
     * 删除自定义分组
     */
    public void writeSubGroupDelCustom(long vuid, long rid) {
        if (!write.get()) {
            return;
        }
        JsonBuilder jb = new JsonBuilder();
        jb.append("type", 5);
        jb.append("vuid", vuid);
        jb.append("rid", rid);
        writeSubGroupMcq(jb.flip().toString());
    }
    
    /**
     * Failures from writeMsg are caught and logged with the message, so callers never see an
     * exception and the message is not retried here.
     */
    public void writeSubGroupMcq(String msg) {
        if (ApiLogger.isDebugEnabled()) {
            ApiLogger.debug(new StringBuilder(128)
                .append("write subscribe group: ")
                .append(msg));
        }
        try {
            writeMsg(clientList, writeKey, msg);
        } catch (Exception e) {
            ApiLogger.error(new StringBuilder(128)
                    .append("write subscribe group error: ")
                    .append(msg), e);
        }
    }
}
