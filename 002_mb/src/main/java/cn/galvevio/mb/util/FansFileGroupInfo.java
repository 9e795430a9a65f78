package cn.galvevio.mb.util;

/**
 * One group's span in a fans file: beginOffset and length are counted in uids.
 */
public class FansFileGroupInfo {

    private long groupId;
    private int beginOffset;
    private int length;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getBeginOffset() {
        return beginOffset;
    }

    public void setBeginOffset(int beginOffset) {
        this.beginOffset = beginOffset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
