/*
 * Pairs a uid with a time in public fields, both 0 by default.
 */
package cn.galvevio.mb.module;

public class SubscribeInfo {
    public long uid;
    public long time;
    
    public SubscribeInfo() {
        
    }
    
    public SubscribeInfo(long uid, long time) {
        this.uid = uid;
        this.time = time;
    }
}
