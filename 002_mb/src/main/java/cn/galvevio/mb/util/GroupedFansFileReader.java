/*
 * Reads the fan ids of one group from a cell file in the layout FansFileWriter produces. init
 * reads the group count from the last 4 bytes and parses the 16-byte group entries just before it.
 * It then opens a stream positioned at the chosen group's first id. readFansUid returns ids one at
 * a time and throws EOFException once the group's count is used up or the group is absent.
 * changeGroup switches to another group in the same file.
 */
package cn.galvevio.mb.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class GroupedFansFileReader {

    private DataInputStream groupedFileStream = null;
    /**
     * Ids already returned from the current group; reset to 0 on every group change.
     */
    private int processedGroupFansNum = 0;
    private long uid;
    private FansFileGroupInfo currentGroupInfo = null;//当前读取的组
    private List<FansFileGroupInfo> groups = new ArrayList<FansFileGroupInfo>();
    /**
     * Group to read; replaced when changeGroup succeeds.
     */
    private long groupId;
    /**
     * File to read, either derived from uid through PathUtil or passed in directly.
     */
    private String filePath;

    /**
     * 读取粉丝UID，按GroupId 读取
     * @return
     */
    public Long readFansUid() throws IOException {
        // The first call loads the header lazily. If the group is missing from the file,
        // currentGroupInfo stays null and reading ends at once.
        if (currentGroupInfo == null) {
            init();
            if (currentGroupInfo == null) {
                //读文件尾
                throw new EOFException();

            }
        }

        // The count limits reading to this group, so ids of the following group are never
        // returned.
        if (processedGroupFansNum < currentGroupInfo.getLength()) {
            processedGroupFansNum++;
            //UID占8字节
            return groupedFileStream.readLong();
        } else {//超出本块大小
            throw new EOFException();
        }

    }

    public int getFansNumInGroup() throws IOException {
        if (currentGroupInfo == null) {
            init();
        }
        // Returns 0 when the group is not in the file.
        if (currentGroupInfo == null) {
            return 0;
        } else {
            return currentGroupInfo.getLength();
        }
    }

    /**
     * 读取文件的groups
     * @throws IOException
     */
    public void init() throws IOException {
        RandomAccessFile raf = new RandomAccessFile(filePath, "r");
        try {
            // The group count sits in the last 4 bytes; a file shorter than 4 bytes makes this
            // seek fail with an IOException.
            raf.seek(raf.length() - 4);
            //读取分块数量
            long groupNum = raf.readInt();
            //读取头
            readGroupHeader(raf, groupNum << 4);
        } finally {
            raf.close();
        }
        //切块
        changeGroup(groupId);
    }

    private void readGroupHeader(RandomAccessFile file, long headerLength) throws IOException {
        long end = file.length();
        // For example, a 1000-byte file with 3 groups has its entries from byte 1000 - 48 - 4 =
        // 948 up to byte 996.
        long groupHeaderOffset = end - headerLength - 4;
        //组头位于文件尾的组数量之前
        file.seek(groupHeaderOffset);

        long processedBytes = 0;

        while (processedBytes < headerLength) {
            long groupId = file.readLong();
            int groupOffset = file.readInt();
            int groupLength = file.readInt();

            FansFileGroupInfo groupInfo = new FansFileGroupInfo();
            groupInfo.setBeginOffset(groupOffset);
            groupInfo.setGroupId(groupId);
            groupInfo.setLength(groupLength);
            groups.add(groupInfo);
            // Advances 8 + 4 + 4 = 16 bytes per entry, matching the fields read above.
            processedBytes += Long.SIZE / Byte.SIZE;
            processedBytes += Integer.SIZE / Byte.SIZE;
            processedBytes += Integer.SIZE / Byte.SIZE;
        }

    }

    public void close() {
        if (groupedFileStream != null) {

            try {
                groupedFileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 切换GROUP读，返回是否存在
     * @param groupId
     * @return
     */
    public boolean changeGroup(long groupId) throws IOException {

        for (FansFileGroupInfo groupInfo : groups) {
            if (groupId == groupInfo.getGroupId()) {
                // 定位文件指针
                close();
                this.groupedFileStream = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(new File(filePath))));
                // The start index counts ids of 8 bytes each, so << 3 turns it into a byte offset;
                // index 10 skips 80 bytes.
                this.groupedFileStream.skip((long) groupInfo.getBeginOffset() << 3);
                currentGroupInfo = groupInfo;
                processedGroupFansNum = 0;
                this.groupId = groupId;
                return true;
            }
        }
        // When no group matches, the current stream and group stay as they were.
        return false;
    }

    /**
     * Nothing is opened until the first read.
     */
    public GroupedFansFileReader(long uid, long groupId) {
        this.groupId = groupId;
        this.uid = uid;
        this.filePath = PathUtil.getPathGroupSub(uid);
    }

    /**
     * 带文件名的版本
     * @param uid
     * @param groupId
     * @param filePath
     */
    public GroupedFansFileReader(long uid, long groupId, String filePath) {
        this.groupId = groupId;
        this.uid = uid;
        this.filePath = filePath;

    }
}
