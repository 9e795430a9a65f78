/*
 * Per-cell progress of an order's quota consumption: quota granted and consumed, successful sends,
 * and a completion flag and time. The FIELD constants are short keys for storing such progress as
 * JSON. They also name position, file, fail count and cell uid, which this class has no fields
 * for.
 */
package cn.galvevio.mb;

public class OrderCellProgress {

	// 各字段缩写 以便存储到json串之后字符串能够尽量短
	public static final String FIELD_QUOTA_AMOUNT = "qa";
	public static final String FIELD_QUOTA_CONSUMED = "qc";
	public static final String FIELD_PROCESS_POS = "p";
	public static final String FIELD_NUMSUCC = "n";
	public static final String FIELD_COMPLETE = "c";
	public static final String FIELD_COMPLETE_TIME = "ct";
	public static final String FIELD_FILE = "f";
	public static final String FIELD_FAILNUM = "fn";
	public static final String FIELD_CELLUID = "ce";

	/**
	 * Nothing here maps between these fields and the FIELD keys; callers that build the JSON do
	 * that.
	 */
	private int quotaAmount;
	private int quotaConsumed;
	private int numSucc;
	/**
	 * complete and completeTime are set separately; setComplete does not record a time.
	 */
	private boolean complete;
	private long completeTime;

	public int getQuotaAmount() {
		return quotaAmount;
	}

	public void setQuotaAmount(int quotaAmount) {
		this.quotaAmount = quotaAmount;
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

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public long getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(long completeTime) {
		this.completeTime = completeTime;
	}

}
