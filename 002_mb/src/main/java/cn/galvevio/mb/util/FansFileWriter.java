/*
 * Writes one owner's fan ids split across cellNum files, choosing the file for each id by hashing
 * it. Each file holds a run of 8-byte longs. At close, each file gets one 16-byte entry per group
 * (id, start index, count) followed by a 4-byte group count, which is the layout
 * GroupedFansFileReader parses from the end. Files open lazily through init on the first append,
 * beginGroup or getFilePath. Callers bracket ids with beginGroup, add them with appendFansUid, and
 * call close to write the trailers. Positions and lengths count ids, not bytes.
 */
package cn.galvevio.mb.util;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FansFileWriter {

    private static Logger log = Logger.getLogger(FansFileWriter.class);

    private FansFilePathConfig config;

    public void setConfig(FansFilePathConfig config) {
        this.config = config;
    }

    /**
     * Owner id. It is %3 in the path template and the file-name prefix matched when rebasing.
     */
    private long uid;
    //进入的文件夹索引
    private int currentFolderSequence;
    //写入的文件的索引
    private int currentFileSequence;
    //是否为重建，默认否
    private boolean rebase = false;

    /**
     * Must be set before init; it supplies the base directory and resolves the path template.
     */
    private DynamicPathGenerator targetPathGenerator;
    /**
     * Chooses the cell for each id, with config.getCellNum() as its modulus.
     */
    private IHashStrategy<Long> cellHashStrategy;

    public void setTargetPathGenerator(DynamicPathGenerator targetPathGenerator) {
        this.targetPathGenerator = targetPathGenerator;
    }

    /* cell哈希方法 */
    public void setCellHashStrategy(IHashStrategy<Long> cellHashStrategy) {
        this.cellHashStrategy = cellHashStrategy;
    }

    //每个cell的输出流
    private DataOutputStream[] outputStreams;
    //每个cell已写入的粉丝数
    private int[] processedNums;
    // 组统计信息，
    private FansFileGroupInfo[] currentGroups;
    //按cell归类
    private List<Map<Long, FansFileGroupInfo>> groupPosList = new ArrayList<Map<Long, FansFileGroupInfo>>();
    //文件
    private List<String> files = new ArrayList<String>();

    public void flush() throws IOException {

        for (int i = 0; i < config.getCellNum(); i++) {
            // Streams are null before init, so flushing a writer that was never opened does
            // nothing.
            if (outputStreams != null && outputStreams[i] != null) {
                outputStreams[i].flush();
            }
        }
    }

    public void close() throws IOException {
        // Ends the open group first, so its length is known before the trailers are written.
        endGroup();
        for (int i = 0; i < config.getCellNum(); i++) {
            // A cell with no groups gets no trailer at all, not even the count.
            writeHeader(i);
            if (outputStreams != null && outputStreams[i] != null) {
                outputStreams[i].close();
            }
        }
        // The group maps are dropped, but outputStreams stays non-null, so a later init returns
        // without reopening files.
        groupPosList.clear();
    }

    public String getBasePath() {
        return targetPathGenerator.getBasePath();
    }

    /**
     * Always returns 0. For example, with cellNum 4 an id hashed to cell 2 is written as 8 bytes
     * to file 2. processedNums[2] then goes up by one, which extends the current group in that
     * cell.
     */
    public int appendFansUid(long fansUid) throws IOException {
        if (outputStreams == null) {
            init();
        }
        int cell = cellHashStrategy.hash(fansUid, config.getCellNum());

        outputStreams[cell].writeLong(fansUid);
        processedNums[cell]++;
        return 0;
    }

    public FansFileWriter(long uid, FansFilePathConfig config) {
        this.uid = uid;
        this.config = config;
    }

    //获取指定cell的文件名
    public String getFilePath(int index) {
        // Opens the files if needed so the names exist; an IOException from init is dropped here.
        if (outputStreams == null) {
            try {
                init();
            } catch (IOException e) {
            }
        }
        // The name is as resolved from the template, without the base path and cell folder that
        // init puts in front of it.
        return files.get(index);
    }

    public void init() throws IOException {
        if (config.getCellNum() <= 0) {
        }

        // Once streams exist, repeated calls change nothing.
        if (outputStreams != null) {
            return;
        }
        files.clear();
        outputStreams = new DataOutputStream[config.getCellNum()];
        processedNums = new int[config.getCellNum()];
        currentGroups = new FansFileGroupInfo[config.getCellNum()];

        for (int i = 0; i < config.getCellNum(); i++) {
            String basePath = targetPathGenerator.getBasePath();

            // Template arguments map to %1..%7 as date, cell index, uid, dataNum, folderNum,
            // folder sequence and file sequence.
            String fileName = //
            targetPathGenerator.getPath(//
                config.getLocalPathFormat(), config.getDateStr(), i, uid, //
                config.getDataNum(), config.getFolderNum(), currentFolderSequence,
                currentFileSequence);

            // Each cell gets its own subfolder under the base path, named by its index.
            String absoluteFileName = basePath + "/" + i + "/" + fileName;
            log.debug("file name:" + absoluteFileName);
            File outputFile = new File(absoluteFileName);

            File parent = outputFile.getParentFile();
            // With rebase set, this owner's earlier "<uid>_<n>" files in the folder are deleted
            // before the file is recreated; the files of other owners in the folder stay.
            if (!parent.exists()) {
                // Missing parent folders are created. A new folder has nothing to delete.
                parent.mkdirs();
            } else if (rebase) {
                for (File old : parent.listFiles()) {
                    if (old.getName().startsWith(uid + "_")) {
                        old.delete();
                    }
                }
            }
            outputFile.createNewFile();

            files.add(fileName);

            // FileOutputStream truncates the file, and the buffer delays writes until flush or
            // close.
            outputStreams[i] = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(outputFile)));

            // One group map per cell, added in cell order so that map i belongs to stream i.
            groupPosList.add(new HashMap<Long, FansFileGroupInfo>());
        }
    }

    /**
     * Trailer layout per cell: for each group an 8-byte id, a 4-byte start index and a 4-byte
     * count, then a 4-byte number of groups. HashMap order is arbitrary, so entries are not sorted
     * by id.
     */
    private void writeHeader(int index) {
        // Covers cells that init never created a map for, as with close on a writer that was never
        // opened.
        if (index >= groupPosList.size()) {
            return;
        }

        Map<Long, FansFileGroupInfo> groupPos = groupPosList.get(index);
        if (groupPos.size() == 0) {
            return;
        }
        for (Map.Entry<Long, FansFileGroupInfo> groupInfo : groupPos.entrySet()) {
            try {
                //组ID + 偏移量 + 长度
                outputStreams[index].writeLong(groupInfo.getValue().getGroupId());
                outputStreams[index].writeInt(groupInfo.getValue().getBeginOffset());
                outputStreams[index].writeInt(groupInfo.getValue().getLength());
            } catch (Exception e) {

            }
        }
        //组数量
        try {
            outputStreams[index].writeInt(groupPos.size());
        } catch (Exception e) {

        }
    }

    /**
     * 设置组开始
     * @param groupId
     * @throws IOException
     */
    public void beginGroup(long groupId) throws IOException {
        // Closes any open group first, so groups in a cell never overlap.
        endGroup();

        if (currentGroups == null) {
            init();
        }

        // Each cell starts the group at its own current id count; if cell 0 already holds 10 ids,
        // the group begins at 10 there. Reusing a groupId replaces its earlier entry in every cell
        // map.
        for (int i = 0; i < config.getCellNum(); i++) {
            currentGroups[i] = new FansFileGroupInfo();
            currentGroups[i].setGroupId(groupId);
            currentGroups[i].setBeginOffset(processedNums[i]);
            groupPosList.get(i).put(groupId, currentGroups[i]);

        }
    }

    /*
     * 设置组结束，计算组内数量
     */
    public void endGroup() {
        if (currentGroups != null) {

            for (int i = 0; i < config.getCellNum(); i++) {
                if (currentGroups[i] != null) {
                    // Length is the number of ids written since the group began, so a begin of 10
                    // with 15 ids written gives 5. The slot is then cleared, so a second call
                    // leaves the length unchanged.
                    currentGroups[i].setLength(
                        processedNums[i] - currentGroups[i].getBeginOffset());
                    currentGroups[i] = null;
                }
            }
        }
    }

    /**
     * The folder and file sequences feed %6 and %7 of the template, and they only take effect if
     * set before init opens the files.
     */
    public void setCurrentFolderSequence(int currentFolderSequence) {
        this.currentFolderSequence = currentFolderSequence;
    }

    public void setCurrentFileSequence(int currentFileSequence) {
        this.currentFileSequence = currentFileSequence;
    }

    public void setRebase(boolean rebase) {
        this.rebase = rebase;
    }

    public boolean isRebase() {
        return rebase;
    }

}
