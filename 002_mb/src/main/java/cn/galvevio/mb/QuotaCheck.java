/*
 * Serializable result of a quota check for an order: uid and order id, how many users are sent to,
 * the count after filtering, a filter description, the quota needed and an int result code.
 */
package cn.galvevio.mb;

import java.io.Serializable;

public class QuotaCheck implements Serializable {

	private static final long serialVersionUID = -2483592224534992741L;

	/**
	 * No constructor sets result; it reads 0 until setResult is called.
	 */
	private int result;
	private long uid;// 用户ID
	private long order_id;// 订单ID
	private int sendCount;// 发送的用户数量
	private int filtered_num;// 筛选后的用户数量
	private String filter_type;// 对筛选条件的描述
	private int quota_needed;// 配额需求
	private long created_at;

	public QuotaCheck() {
		
	}

	public QuotaCheck(long uid, long order_id, int sendCount, int filtered_num, String filter_type, int quota_needed) {
		super();
		this.uid = uid;
		this.order_id = order_id;
		this.sendCount = sendCount;
		this.filtered_num = filtered_num;
		this.filter_type = filter_type;
		this.quota_needed = quota_needed;
	}

	/**
	 * Short form that sets only the filtered count and the quota needed, leaving uid, order id,
	 * sendCount and result at zero and filter_type null.
	 */
	public QuotaCheck(int filtered_num, int quota_needed) {
		super();
		this.filtered_num = filtered_num;
		this.quota_needed = quota_needed;
	}

	/**
	 * Setter and getter names are camel case although the fields use underscores.
	 */
	public void setFilteredNum(int filtered_num) {
		this.filtered_num= filtered_num;
		
	}
	
	public void setQuotaNeeded(int quota_needed) {
		this.quota_needed= quota_needed;
		
	}

	public int getFilteredNum() {
		return filtered_num;
	}
	
	public int getQuotaNeeded() {
		return quota_needed;
	}

	public int getSendCount() {
		return sendCount;
	}

	public void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

}
