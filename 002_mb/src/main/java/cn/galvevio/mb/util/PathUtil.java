/*
 * Builds per-user file paths for four categories (fans, non-fans, subscription, group) by passing
 * a shared layout (PathInfo) to injected DynamicPathGenerator instances, then appends an "_n"
 * suffix picked from a fixed number of rotated sibling files. The setters are instance methods but
 * write static fields, so one configured instance feeds the static getters. init schedules
 * readPathInfo every minute on a shared Timer and also calls it once directly. The static getters
 * need readPathInfo to have run first, since before that the PathInfo fields are null.
 */
package cn.galvevio.mb.util;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathUtil {

    static private final Logger log = LoggerFactory.getLogger(PathUtil.class);
    
	/**
	 * Parameter bundle passed unchanged to DynamicPathGenerator; readPathInfo never sets dateStr,
	 * so it stays null in the shared instance.
	 */
	public static class PathInfo{
		String format;
		String dateStr;
		int dataNum;
		int folderNum;
		PathInfo(){}
		PathInfo(String format, String dateStr, int dataNum, int folderNum){
			this.format = format;
			this.dateStr = dateStr;
			this.dataNum = dataNum;
			this.folderNum = folderNum;
		}
		public String getFormat() {
			return format;
		}
		public void setFormat(String format) {
			this.format = format;
		}
		public String getDateStr() {
			return dateStr;
		}
		public void setDateStr(String dateStr) {
			this.dateStr = dateStr;
		}
		public int getDataNum() {
			return dataNum;
		}
		public void setDataNum(int dataNum) {
			this.dataNum = dataNum;
		}
		public int getFolderNum() {
			return folderNum;
		}
		public void setFolderNum(int folderNum) {
			this.folderNum = folderNum;
		}
	}
	
	/**
	 * After readPathInfo all four references point at one object, so changing it through any
	 * getter changes the layout for every category.
	 */
	static PathInfo piSub = null;
	static PathInfo piFans = null;
	static PathInfo piNonFans = null;
	private static PathInfo piGroup; 
	/**
	 * Rotation counts are used as the modulus in getSequencedFileSuffixByUpdateTime, so each must
	 * be positive; zero makes the int remainder throw ArithmeticException.
	 */
	private static int fansFileNum;
	private static int subFileNum;
	private static int groupFileNum;
	public static PathInfo getFansPathInfo(){
		return piFans;
	}
	
	private static DynamicPathGenerator pathGeneratorFans;
	private static DynamicPathGenerator pathGeneratorSub;
	private static DynamicPathGenerator pathGeneratorNonfans;
	private static DynamicPathGenerator pathGeneratorGroup;
	
	public void setPathGeneratorFans(DynamicPathGenerator pathGeneratorFans) {
		PathUtil.pathGeneratorFans = pathGeneratorFans;
	}

	public void setPathGeneratorSub(DynamicPathGenerator pathGeneratorSub) {
		PathUtil.pathGeneratorSub = pathGeneratorSub;
	}

	public void setPathGeneratorNonfans(DynamicPathGenerator pathGeneratorNonfans) {
		PathUtil.pathGeneratorNonfans = pathGeneratorNonfans;
	}

	public void setPathGeneratorGroup(DynamicPathGenerator pathGeneratorGroup) {
		PathUtil.pathGeneratorGroup = pathGeneratorGroup;
	}
	
	/**
	 * Non-static inner class, so each task is tied to the PathUtil instance that scheduled it.
	 */
	class Task extends TimerTask {
		public void run(){
			readPathInfo();
		}
	}
	
	/**
	 * Each run swaps in a fresh object rather than mutating the old one; callers copy the
	 * reference into a local (pit) first, so a swap during a call cannot mix fields from two
	 * layouts.
	 */
	public void readPathInfo(){
		PathInfo pathInfo = new PathInfo();
		pathInfo.setFormat("$folderHash(%1,%4)/%1");
		pathInfo.setDataNum(2);
		pathInfo.setFolderNum(500);
		piFans = pathInfo;
		piSub = pathInfo;
		piNonFans = pathInfo;
		piGroup = pathInfo;
	}
	
	private static final Timer timer = new Timer();
	
	/**
	 * The delay of 0 plus the direct call means readPathInfo runs twice at startup; the period is
	 * 60,000 ms. The Timer is static, so a second init call adds a second repeating task to the
	 * same timer thread.
	 */
	public void init() {
		timer.scheduleAtFixedRate(new Task(), 0, 1 * 60 * 1000);
		readPathInfo();
	}

	public void setFansFileNum(int fansFileNum) {
		PathUtil.fansFileNum = fansFileNum;
	}

	public void setSubFileNum(int subFileNum) {
		PathUtil.subFileNum = subFileNum;
	}
	
	public void setGroupFileNum(int groupFileNum) {
		PathUtil.groupFileNum = groupFileNum;
	}

	public void setFlagNonFansFilePath(String flagNonFansFilePath) {
		PathUtil.flagNonFansFilePath = flagNonFansFilePath;
	}

	public void setFlagGroupFilePath(String flagGroupFilePath) {
		PathUtil.flagGroupFilePath = flagGroupFilePath;
	}
	
	public void setFlagSubFilePath(String flagSubFilePath) {
		PathUtil.flagSubFilePath = flagSubFilePath;
	}
	
	public void setFlagFansFilePath(String flagFansFilePath) {
		PathUtil.flagFansFilePath = flagFansFilePath;
	}

	public static String getPathFans(long uid){
		PathInfo pit = piFans;
		String path = pathGeneratorFans.getAbsolutePath(pit.format, uid, pit.dateStr, pit.dataNum, pit.folderNum);
		return getSequencedFileName(path, fansFileNum);
	}
	
	/**
	 * Rotates over fansFileNum files, the same count that fans paths use.
	 */
	public static String getPathNonFans(long uid){
		PathInfo pit = piNonFans;
		String path = pathGeneratorNonfans.getAbsolutePath(pit.format, uid, pit.dateStr, pit.dataNum, pit.folderNum);
		return getSequencedFileName(path, fansFileNum);
	}
	
	private static String getSequencedFileName(String fileName, int sequenceNum) {
		return getSequencedFileNameByUpdateTime(fileName, sequenceNum, 0);
	}
	
	/**
	 * 在sequenceNum个文件中找到最后更新时间最晚的文件，按offset顺延后返回其文件名
	 * @param fileName
	 * @param sequenceNum
	 * @param offset 增加偏移
	 */
	public static String getSequencedFileNameByUpdateTime(String fileName, int sequenceNum, int offset) {
		return fileName + "_" + getSequencedFileSuffixByUpdateTime(fileName, sequenceNum, offset);
	}
	
	/**
	 * 在sequenceNum个文件中找到最后更新时间最晚的文件，按offset顺延后返回其序列号
	 * @param fileName
	 * @param sequenceNum
	 * @param offset 增加偏移
	 */
	public static int getSequencedFileSuffixByUpdateTime(String fileName, int sequenceNum, int offset) {
		// Probes path_0 to path_{n-1}; File.lastModified returns 0 for a missing file, so when
		// none exist path_0 wins (0 > -1). The strict > keeps the lowest index on ties. Example:
		// n=3, times 100, 300, 300 gives suffix 1; offset 1 then returns (1+1)%3 = 2.
		int suffix = 0;
		long latestModifyTime = -1;
		for (int i = 0; i < sequenceNum; i++) {
			String tmpFilePath = fileName + "_" + i;
			File file = new File(tmpFilePath);
			long lastModified = file.lastModified();
			boolean fileIsNewer = (lastModified > latestModifyTime);
			if (fileIsNewer) {
				suffix = i;
				latestModifyTime = lastModified;
			}
		}
		return (suffix + offset) % sequenceNum;
	}
	
	public static String getPathGroupSub(long uid){
		PathInfo pit = piGroup;
		String path = pathGeneratorGroup.getAbsolutePath(pit.format, uid, pit.dateStr, pit.dataNum, pit.folderNum);
		return getSequencedFileName(path, groupFileNum);
	}
	
	/**
	 * Uses the caller's dateStr instead of the one in the shared PathInfo.
	 */
	public static List<String> getBasePathFans(String dateStr){
		PathInfo pit = piFans;
		return pathGeneratorFans.getAbsolutePathByDepth(pit.format,3,0,dateStr,pit.dataNum,pit.folderNum);
	}

	public static String getPathSub(long uid){
		PathInfo pit = piSub;
		String path = pathGeneratorSub.getAbsolutePath(pit.format, uid, pit.dateStr, pit.dataNum, pit.folderNum);
		return getSequencedFileName(path, subFileNum);
	}
	
	public static List<String> getBasePathSub(long uid, String dateStr){
		PathInfo pit = piSub;
		return pathGeneratorSub.getAbsolutePathByDepth(pit.format,3,0,dateStr,pit.dataNum,pit.folderNum);
	}
	
	private static String flagFansFilePath;
	private static String flagNonFansFilePath;
	private static String flagSubFilePath;
	private static String flagGroupFilePath;
}
