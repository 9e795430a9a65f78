/*
 * Aggregate-send order: who sends and to which audience, filter results, quota needed and
 * consumed, progress across cells, status, message content and timing. setCreateTime is the only
 * setter with side effects, since it also derives day, week-day and month-day numbers through
 * Util. Any path that sets the creation time must go through it for getCreateDay, getWeekDay1,
 * getWeekDay2 and getMonthDay1 to agree. Of the two constructors, one builds a filter/quota order
 * that starts as STATUS_CREATE text; the other rebuilds a stored message with the type and status
 * it is given.
 */
package cn.galvevio.mb;

import cn.galvevio.mb.util.Util;

import java.io.Serializable;

public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values for the byte orderStatus field.
	 */
	public static final byte STATUS_CREATE = 0;
	public static final byte STATUS_SENDING = 1;
	public static final byte STATUS_SENT = 2;
	public static final byte STATUS_SENDFAIL = 3;

	public static final int TYPE_MEDIA = 1; // 媒体账号
	public static final int STATUS_EP = 2;

	/**
	 * Values stored in the fansType field, which the first constructor takes from its subscribe
	 * argument.
	 */
	public static final byte FANS_TYPE_FANS = 0;// 只发给粉丝
	public static final byte FANS_TYPE_SUBSCRIBE = 1;// 只发给开通了会员的粉丝
	public static final byte FANS_TYPE_NONFANS = 2;// 只发给非粉丝

	public static final byte SEND_TYPE_FANS = 0;// 只发给粉丝
	public static final byte SEND_TYPE_NONFANS = 1;// 只发给非粉丝

	/**
	 * Values for the byte type field. The first constructor defaults to TYPE_TEXT, and the second
	 * casts its sendType argument into it.
	 */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_ARTICLES = 2;// 图文
	public static final int TYPE_IMAGE = 3;// 图片
	public static final int TYPE_VOICE = 4;// 高级语音
	public static final int TYPE_POSITION = 5;// 高级地理位置

	// 聚合发送id
	private long id;

	private long uid;// 用户ID
	private byte fansType;// 发送给谁
	private int fansNum;// 粉丝的数量
	private String filterType;// 对筛选条件的描述
	private int fansNumFiltered;// 筛选后的用户数量
	private int quotaNeeded;// 配额需求
	private int quotaConsumed;// 消耗的配额
	private int numSucc;// 成功进入队列的消息
	/**
	 * 已完成消耗的cell个数
	 */
	private byte cellFinishCount;
	/**
	 * 需要消耗配额的主帐号的所在的cell个数
	 */
	private byte cellTotal;
	private String fileAddress;// 参与筛选的用户id
	/**
	 * 0: 创建, 1: 发送中, 2: 已发送, 3: 发送失败
	 */
	private byte orderStatus;
	private long dmid;// 私信id
	private long dmidFirstReply;// 回复id
	private byte type;// 发送类型
	private String content;// 内容
	private String data;
	private long finishTime;// 完成时间

	private long createTime;// 创建时间
	/**
	 * Derived only in setCreateTime, never set on their own.
	 */
	private short createDay;
	private short[] createWeekDay;
	private short createMonthDay1;

	private int userType;// 用户类型

	/**
	 * Leaves createWeekDay null, so getWeekDay1 and getWeekDay2 throw NullPointerException until
	 * setCreateTime runs.
	 */
	public Order() {

	}

	/**
	 * Order from a filter/quota result. fans_num becomes fansNum, subscribe becomes the byte
	 * fansType, and cellTotal is cast to byte. Status is set to CREATE, file, content and data to
	 * empty strings, and type to TEXT; quota and progress fields stay zero.
	 */
	public Order(long id, long uid, long created_at,
			String filter_type, int fans_num, int subscribe, int cellTotal) {
		this.setId(id);
		this.setUid(uid);
		this.setCreateTime(created_at);
		this.setFilterType(filter_type);
		this.setFansNum(fans_num);
		this.setFansType((byte) subscribe);
		this.setCellTotal((byte) cellTotal);
		this.setOrderStatus(STATUS_CREATE);
		this.fileAddress = "";
		this.content = "";
		this.data = "";
		this.type = TYPE_TEXT;
	}

	/**
	 * Order from a stored message. articles becomes content, sendType the byte type, and status
	 * the byte orderStatus, while filterType is set empty. fansType and cellTotal stay 0, and
	 * fansType 0 equals FANS_TYPE_FANS.
	 */
	public Order(long message_id, long uid, String file_address, int sendType,
			String articles, String data, int fansNum, long created_at,
			int status) {
		this.setId(message_id);
		this.setUid(uid);
		this.setFileAddress(file_address);
		this.setType((byte) sendType);
		this.setContent(articles);
		this.setData(data);
		this.setFansNum(fansNum);
		this.setCreateTime(created_at);
		this.setOrderStatus((byte) status);
		this.filterType = "";
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public short getCreateDay() {
		return createDay;
	}

	public int getFansNum() {
		return fansNum;
	}

	public void setFansNum(int fansNum) {
		this.fansNum = fansNum;
	}

	public int getFansNumFiltered() {
		return fansNumFiltered;
	}

	public void setFansNumFiltered(int fansNumFiltered) {
		this.fansNumFiltered = fansNumFiltered;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
		// All three are recomputed from the same timestamp each time createTime changes, so they
		// never lag behind it.
		this.createDay = Util.getDayNum(createTime);
		this.createWeekDay = Util.getWeekDayNum(createTime);
		this.createMonthDay1 = Util.getMonthDay1(createTime);
	}

	public short getWeekDay1() {
		return this.createWeekDay[0];
	}

	public short getWeekDay2() {
		// Reads index 2 of the array from Util.getWeekDayNum, so that array must have at least
		// three entries.
		return this.createWeekDay[2];
	}

	public short getMonthDay1() {
		return this.createMonthDay1;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public int getQuotaNeeded() {
		return quotaNeeded;
	}

	public void setQuotaNeeded(int quotaNeeded) {
		this.quotaNeeded = quotaNeeded;
	}

	public int getQuotaConsumed() {
		return quotaConsumed;
	}

	public void setQuotaConsumed(int quotaConsumed) {
		this.quotaConsumed = quotaConsumed;
	}

	public int getNumSucc() {
		return numSucc;
	}

	public void setNumSucc(int numSucc) {
		this.numSucc = numSucc;
	}

	public byte getCellFinishCount() {
		return cellFinishCount;
	}

	public void setCellFinishCount(byte cellFinishCount) {
		this.cellFinishCount = cellFinishCount;
	}
	
	public byte getCellTotal() {
		return cellTotal;
	}

	public void setCellTotal(byte cellTotal) {
		this.cellTotal = cellTotal;
	}

	public String getFileAddress() {
		return fileAddress;
	}

	public void setFileAddress(String fileAddress) {
		this.fileAddress = fileAddress;
	}

	public byte getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(byte orderStatus) {
		this.orderStatus = orderStatus;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public long getDmid() {
		return dmid;
	}

	public void setDmid(long dmid) {
		this.dmid = dmid;
	}

	public long getDmidFirstReply() {
		return dmidFirstReply;
	}

	public void setDmidFirstReply(long dmidFirstReply) {
		this.dmidFirstReply = dmidFirstReply;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public byte getFansType() {
		return fansType;
	}

	public void setFansType(byte fansType) {
		this.fansType = fansType;
	}

}
