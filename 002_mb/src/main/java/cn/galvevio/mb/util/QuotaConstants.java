/*
 * Shared integer codes for message and quota kinds, numeric direct-message content types, and two
 * JSON templates for recording send failures.
 */
package cn.galvevio.mb.util;

public class QuotaConstants {

	public static int CELL_COUNT_STEP = 1;
	public static int SEND_DM_SLEEP_INTERVAL = 100;
	
	public static int PLATFORM_MESSAGE = 0;
	public static int PLATFORM_MESSAGE_UIDS = 1;
	public static int QUOTA_MESSAGE = 2;
	public static int QUOTA_MESSAGE_UIDS = 3;
	
	public static int QUOTA_NONFANS = 4;
	public static int DEFAULT_USER_FANS_NUM = 0;
	//dm type
	public static final int TEXT = 1;
	public static final int ARTICLES = 2;
	public static final int IMAGE = 3;
	public static final int VOICE = 4;
	public static final int POSITION = 5;

    // 导致微博私信发送失败的异常情况
	public static final String EXP_FORMAT_STR = "{\"request\":\"%s\",\"error_code\":%d,\"error\":\"%s\"}";
    // 导致微信发送失败的异常情况
    public static final String EXP_FORMAT_STR_WEIXIN = "{\"request\":\"%s\",\"errcode\":%d,\"errmsg\":\"%s\"}";
}
