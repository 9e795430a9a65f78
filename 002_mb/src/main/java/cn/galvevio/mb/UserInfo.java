/*
 * Serializable record of one account's settings, including its limits, file names, reply switches,
 * status and fans-to-subscriptions flag.
 */
package cn.galvevio.mb;

import java.io.Serializable;

public class UserInfo implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * status is compared against these byte constants, 0 for open and 4 for closed.
	 */
	public static final byte STATUS_OPEN = 0;
	public static final byte STATUS_CLOSED = 4;

	public long uid;
	public Limit limit;
	public Limit subLimit;
	public String fileFans;
	public String fileSublist;
	public int replyType;//回复方式
	public int menuSwitcher;
	public int  autoReplySwitcher;//是否自动回复
	public int status;
    public int vid;
	
	/**
	 * Values for fans2sub.
	 */
	public static final int FANS2SUB_CLOSE = 0;
	public static final int FANS2SUB_OPEN = 1;
    public int fans2sub ;
	public long ctime;
}
