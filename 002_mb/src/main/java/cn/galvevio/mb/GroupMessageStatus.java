/*
 * Status record of a group message send: order id, uid, fan counts before and after filtering, a
 * filter description, created and finished times kept as strings, and a status code.
 */
package cn.galvevio.mb;

public class GroupMessageStatus {
	
	/**
	 * These int codes have the same values as Order's byte STATUS constants.
	 */
	public static final int STATUS_CREATE = 0;// 创建
	public static final int STATUS_SENDING = 1;// 发送中
	public static final int STATUS_SENT = 2;// 发送完成
	public static final int STATUS_SENDFAIL = 3;// 发送失败
	
	private long order_id;
	private long uid;
	private int fansNum;// 粉丝的数量
	private String filter_type;// 对筛选条件的描述
	private int fansFilteredNum;// 筛选后的用户数量
	private String created_at;
	private String finished_at;
	private int status;
	
	/**
	 * Leaves every field at its Java default: zero ids and counts, null strings, and status 0,
	 * which equals STATUS_CREATE.
	 */
	public GroupMessageStatus() {
		
	}

	/**
	 * Arguments are stored as given; status is not checked against the four constants.
	 */
	public GroupMessageStatus(long order_id, long uid, int fansNum, String filter_type, int fansFilteredNum,
			String created_at, String finished_at, int status) {
		super();
		this.order_id = order_id;
		this.uid = uid;
		this.fansNum = fansNum;
		this.filter_type = filter_type;
		this.fansFilteredNum = fansFilteredNum;
		this.created_at = created_at;
		this.finished_at = finished_at;
		this.status = status;
	}

	/**
	 * Accessors use camel-case names while the fields use underscores, so the bean property is
	 * orderId, not order_id.
	 */
	public void setOrderId(long order_id) {
		this.order_id = order_id;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setFansNum(int fansNum) {
		this.fansNum = fansNum;
	}

	public void setFilterType(String filter_type) {
		this.filter_type = filter_type;
	}

	public void setFansFilteredNum(int fansFilteredNum) {
		this.fansFilteredNum = fansFilteredNum;
	}

	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
	}
	
	public void setFinishedAt(String finished_at) {
		this.finished_at = finished_at;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}

	public String getFinishedAt() {
		return finished_at;
	}
	public String getCreatedAt() {
		return created_at;
	}

	public int getFansFilteredNum() {
		return fansFilteredNum;
	}
	
	public String getFilterType() {
		return filter_type;
	}

	public int getFansNum() {
		return fansNum;
	}

	public long getUid() {
		return uid;
	}

	public long getOrderId() {
		return order_id;
	}

}
