/*
 * Plain holder for the layout settings that FansFileWriter reads. These are the number of cell
 * files, the sizes passed into path templates, the local and remote path templates, a date string
 * and a backup count. Nothing has a default beyond Java's zero and null.
 */
package cn.galvevio.mb.util;

public class FansFilePathConfig {

    /**
     * Number of cells. The writer opens this many files and uses this value as the modulus when
     * hashing fan ids.
     */
    private int cellNum;
    private int folderNum;
    private int dataNum;
    /**
     * Template resolved through DynamicPathGenerator.getPath, with date, cell, uid, dataNum,
     * folderNum, folder sequence and file sequence as %1 to %7.
     */
    private String localPathFormat;
    private String remotePathFormat;
    private String dateStr;
    private int backupNum;

    public int getBackupNum() {
        return backupNum;
    }

    public void setBackupNum(int backupNum) {
        this.backupNum = backupNum;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public int getCellNum() {
        return cellNum;
    }

    public void setCellNum(int cellNum) {
        this.cellNum = cellNum;
    }

    public int getFolderNum() {
        return folderNum;
    }

    public void setFolderNum(int folderNum) {
        this.folderNum = folderNum;
    }

    public int getDataNum() {
        return dataNum;
    }

    public void setDataNum(int dataNum) {
        this.dataNum = dataNum;
    }

    public String getLocalPathFormat() {
        return localPathFormat;
    }

    public void setLocalPathFormat(String localPathFormat) {
        this.localPathFormat = localPathFormat;
    }

    public String getRemotePathFormat() {
        return remotePathFormat;
    }

    public void setRemotePathFormat(String remotePathFormat) {
        this.remotePathFormat = remotePathFormat;
    }

}
