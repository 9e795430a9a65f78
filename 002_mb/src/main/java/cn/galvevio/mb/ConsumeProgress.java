/*
 * Mutable record of one step of consuming an Order over a batch of uids. Its fields are public, so
 * callers fill in failUids, userInfo and cellUid after construction, and toString gives a compact
 * log line.
 */
package cn.galvevio.mb;

import cn.galvevio.mb.util.Util;

public class ConsumeProgress {
	public Order order;
	/**
	 * Starts as an empty array rather than null, because toString reads its length.
	 */
	public long[] failUids = new long[0];
	public long[] uids;
	public long[] firstUids;
	public boolean isLastOne;
	public int quotaConsume;
	public UserInfo userInfo;
	public long cellUid;

	public ConsumeProgress(Order order, long[] uids, boolean isLastOne,
			int quotaConsume) {
		// Passes an empty firstUids array, which keeps toString from reading a null length.
		this(order, uids, new long[0], isLastOne, quotaConsume);
	}

	public ConsumeProgress(Order order, long[] uids, long[] firstUids,
			boolean isLastOne, int quotaConsume) {
		super();
		this.order = order;
		this.uids = uids;
		this.firstUids = firstUids;
		this.isLastOne = isLastOne;
		this.quotaConsume = quotaConsume;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append("{");
		// order and uids must be non-null here; otherwise toString throws NullPointerException.
		sb.append("order:").append(order.getId()).append(", ");
		// Each array is printed as its length followed by Util.toList of that array with a limit
		// of 20.
		sb.append("uids:").append(uids.length)
				.append(Util.toList(uids, 20))
				.append(", ");
		sb.append("failUids:").append(failUids.length)
				.append(Util.toList(failUids, 20))
				.append(", ");
		sb.append("firstUids:").append(firstUids.length)
				.append(Util.toList(firstUids, 20))
				.append(", ");
		sb.append("isLastOne:").append(isLastOne).append(", ");
		sb.append("cellUid:").append(cellUid).append(", ");
		sb.append("quotaConsume:").append(quotaConsume);
		sb.append("}");
		return sb.toString();

	}

}
