/*
 * Process-wide switches as AtomicBoolean, so threads see changes without extra locking;
 * initFansfileTime is 24×60×60×1000 = 86,400,000 ms.
 */
package cn.galvevio.mb.util;

import java.util.concurrent.atomic.AtomicBoolean;

public class SwitchController {
	public static AtomicBoolean fileSystemController = new AtomicBoolean(true);
	public static AtomicBoolean querySubscribe = new AtomicBoolean(true);
	public static AtomicBoolean calcQuota = new AtomicBoolean(true);

	public static int initFansfileTime = 24 * 60 * 60 * 1000;//24小时，单位毫秒

	public static AtomicBoolean SAFE_CHECK  = new AtomicBoolean(false);

}
