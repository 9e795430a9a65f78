/*
 * Parses a comma-separated quota string into five short counters and an int subscribe time, and
 * builds numeric keys from a vid and a fan uid. set resets every field before parsing, so one
 * instance can be reused for many strings. The static getKey methods resolve a uid to a vid
 * through UserStorage, then pack the vid and fan uid into one long rendered as a decimal string.
 */
package cn.galvevio.mb.module;

import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.exception.MbException;
import cn.galvevio.mb.storage.UserStorage;
import cn.galvevio.mb.util.Util;

import java.util.List;

public class QuotaRedisData {

    public static final int UNSUBSCRIBE_FLAG = 100;

    /**
     * These prefixes match the characters set switches on; P, L, S, M, T and U each select one
     * field.
     */
    public static final String FIELD_QUOTA_PINGPONG = "P";

    public static final String FIELD_LIMIT="L";
    public static final String FIELD_SUBLIMIT="S";
    public static final String FIELD_LASTDAY_LIMIT="M";
    public static final String FIELD_LASTDAY_SUB="T";
    public static final String FIELD_SUBSCRIBE="U";

    private short lastDayLimit;
    private short limit;
    private short pingpong;
    private short lastDaySub;
    private short sub;
    /**
     * 100表示当前是取消关注的
     */
    private int subscribeTime;
    
    public QuotaRedisData(){}
    
    public QuotaRedisData(String value) {
        set(value);
    }
    
    public static String getKey(UserStorage userStorage, long uid, long fid) {
        // 1. lookup vid.
        int vid = userStorage.getVid(uid);
        // A vid of 0 is rejected with MbException rather than turned into a key.
        if (vid == 0) {
            throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
        }

        return String.valueOf(getKey(vid, fid));
    }
    
    public static String[] getKeysByOriginUser(UserStorage userStorage, long[] vuids, long fid) {
        int[] vids = userStorage.getVidMulti(vuids);
        String[] rtn = new String[vuids.length];
        for (int i = 0; i < vuids.length; i++) {
            // Positions whose vid is 0 stay null in the result, so the array keeps one slot per
            // input uid and callers must skip nulls.
            if (vids[i] == 0) {
                continue;
            }
            rtn[i] = String.valueOf(getKey(vids[i], fid));
        }
        return rtn;
    }

    public static long getKey(int vid, long uidFans) {
        // Bytes 0-4 take bits 32-39 down to 0-7 of uidFans, and bytes 5-7 take the low 24 bits of
        // vid; higher bits of either are dropped. For vid 1 and uidFans 2, the bytes are
        // 0,0,0,0,2,0,0,1 before Util.bytes2long combines them.
        byte[] b = new byte[8];
        b[0] = (byte) (uidFans >> 32);
        b[1] = (byte) (uidFans >> 24);
        b[2] = (byte) (uidFans >> 16);
        b[3] = (byte) (uidFans >> 8);
        b[4] = (byte) (uidFans >> 0);
        b[5] = (byte) (vid >> 16);
        b[6] = (byte) (vid >> 8);
        b[7] = (byte) (vid >> 0);
        return Util.bytes2long(b);
    }

    public void set(String value) {
        // Every field is reset first, so a field absent from value, or a null or empty value,
        // leaves that field 0 rather than keeping an older value.
        this.lastDayLimit = 0;
        this.limit = 0;
        this.pingpong = 0;
        this.lastDaySub = 0;
        this.sub = 0;
        this.subscribeTime = 0;
        if (value == null || value.isEmpty()) {
            return;
        }

        List<String> list = Util.fastSplit(value, ',');

        for (String s: list) {
            // Entries under three characters are skipped. The value starts at index 2, so the
            // second character of an entry such as "L:5" is never checked.
            if (s.length() >= 3) {
                int v = Util.str2int(s.substring(2));
                // A value parsing to 0 is skipped, which leaves the reset 0. An unknown prefix
                // falls through the switch, and a repeated prefix keeps its last value. For
                // "L:5,P:2", limit becomes 5 and pingpong becomes 2.
                if (v == 0) {
                    continue;
                }

                switch (s.charAt(0)) {
                case 'L':
                    setLimit((short) v);
                    break;
                case 'S':
                    setSub((short) v);
                    break;
                case 'M':
                    setLastDayLimit((short) v);
                    break;
                case 'T':
                    setLastDaySub((short) v);
                    break;
                case 'P':
                    setPingpong((short) v);
                    break;
                case 'U':
                    setSubscribeTime(v);
                    break;
                }
            }

        }
    }

    public short getLimit() {
        return limit;
    }
    
    public short getPingpong() {
        return pingpong;
    }

    public short getLastDayLimit() {
        return lastDayLimit;
    }

    public short getLastDaySub() {
        return lastDaySub;
    }

    public short getSub() {
        return sub;
    }

    public int getSubscribeTime() {
        return subscribeTime;
    }

    public void setSubscribeTime(int subscribeTime) {
        this.subscribeTime = subscribeTime;
    }

    public boolean isSubscribe(){
        return subscribeTime > 0;
    }

    public boolean isUnsubscribe(){
        return subscribeTime == UNSUBSCRIBE_FLAG;
    }

    public void setLastDayLimit(short lastDayLimit) {
        this.lastDayLimit = lastDayLimit;
    }

    public void setLimit(short limit) {
        this.limit = limit;
    }

    public void setPingpong(short pingpong) {
        this.pingpong = pingpong;
    }

    public void setLastDaySub(short lastDaySub) {
        this.lastDaySub = lastDaySub;
    }

    public void setSub(short sub) {
        this.sub = sub;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(this.getClass().getSimpleName()).append("{");
        sb.append("lastDayLimit:").append(lastDayLimit).append(", ");
        sb.append("limit:").append(limit).append(", ");
        sb.append("pingpong:").append(pingpong).append(", ");
        sb.append("lastDaySub:").append(lastDaySub).append(", ");
        sb.append("sub:").append(sub).append(", ");
        sb.append("subscribeTime:").append(subscribeTime);
        sb.append("}");

        return sb.toString();
    }

}
