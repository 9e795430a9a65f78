/*
 * Holds one user's followed uids together with a count, the time of the last addition and,
 * optionally, per-follow add times. Constructors differ in whether addTimes or lastAddtime is
 * filled. Getters and setters pass arrays by reference. clone is the one place that copies them.
 */
package cn.galvevio.mb;

import java.util.Arrays;

public class UserSubscribes {
	private static final long serialVersionUID = 13L;
	private long uid; //用户uid
	private long [] subscribes;//用户关注列表
	private long lastAddtime;
	private int count;
	private long[] addTimes;//关注时间

	/**
	 * (0, long[0], 0, 0) resolves to the uid, subscribes, count, lastAddtime constructor, so
	 * addTimes stays null here.
	 */
	public static UserSubscribes INVALID_USERSUBSCRIBES =
			new UserSubscribes(0, new long[0], 0, 0);

	/**
	 * Unlike INVALID_USERSUBSCRIBES, this marker carries an empty addTimes array instead of null.
	 */
	public static UserSubscribes INVALID_REINFORCED_USERSUBSCRIBES =
			new UserSubscribes(0, new long[0], new long[0], 0, 0);

	public UserSubscribes(){}

	public UserSubscribes(long uid, long[] subscribes, int count) {
		this.uid = uid;
		this.subscribes = subscribes;
		this.count = count;
	}

	public UserSubscribes(long uid, long[] subscribes, long[] addTimes, int count) {
		this.uid = uid;
		this.subscribes = subscribes;
		this.addTimes = addTimes;
		this.count = count;
	}

	/**
	 * The last argument is widened from int when an int literal is passed, as the
	 * INVALID_USERSUBSCRIBES marker does.
	 */
	public UserSubscribes(long uid, long[] subscribes, int count, long lastAddtime) {
		this.uid = uid;
		this.subscribes = subscribes;
		this.count = count;
		this.lastAddtime = lastAddtime;
	}

	public UserSubscribes(long uid, long[] subscribes, long[] addTimes, int count, long lastAddTime) {
		this.uid = uid;
		this.subscribes = subscribes;
		this.addTimes = addTimes;
		this.count = count;
		this.lastAddtime = lastAddTime;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long[] getSubscribes() {
		return subscribes;
	}

	public void setSubscribes(long[] subscribes) {
		this.subscribes = subscribes;
	}

	public long getLastAddtime() {
		return lastAddtime;
	}

	public void setLastAddtime(long lastAddtime) {
		this.lastAddtime = lastAddtime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long[] getAddTimes() {
		return addTimes;
	}

	public void setAddTimes(long[] addTimes) {
		this.addTimes = addTimes;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	/**
	 * Copies both arrays so the clone can be changed without touching this object; a null array
	 * stays null in the copy.
	 */
	@Override
	public Object clone() {
		return new UserSubscribes(uid,
				(null != subscribes ? Arrays.copyOf(subscribes, subscribes.length) : null),
				(null != addTimes ? Arrays.copyOf(addTimes, addTimes.length) : null),
				count, lastAddtime);
	}

	@Override
	public String toString() {
		return "UserSubscribes{" +
				"uid=" + uid +
				", subscribes=" + Arrays.toString(subscribes) +
				", lastAddtime=" + lastAddtime +
				", count=" + count +
				", addTimes=" + Arrays.toString(addTimes) +
				'}';
	}
}
