/*
 * Collects process-wide settings and codes: file-reading thresholds in seconds and counts, result
 * codes (0 for success, negative for errors), message types, field names, application ids and
 * switch masks. Most entries are final. The file thresholds, timeScaleRate, EVENT_CONTROLLER,
 * TIMEOUT_SCALE and VID_CACHE_EXPIRE_MINUTE are public static and mutable, so any caller can
 * change them at run time for the whole JVM. LOCAL_IP is resolved once, when the class loads.
 */
package cn.galvevio.mb.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 参数类.
 */
public class Constants {

    /* File check */
    //1分钟内创建的文件不会被读取
    public static long FILE_CREATE_TIME_SECOND_THRESHOLD = 60;
    //5分钟内未被修改的文件不会被读取
    public static long FILE_MODIFIED_SECOND_THRESHOLD = 5 * 60;
    //单个文件最多被读取30次
    public static int FILE_QUERY_TIMES_THRESHOLD = 30 * 1;
    //时间压缩比例
    public static double timeScaleRate = 1.0;

    /** SUCCESS OK */
    public static final int RESULT_OK = 0;
    /** ERROR ERR */
    public static final int RESULT_ERR = -1;
    /** ERROR FILE NOT FOUND */
    public static final int RESULT_ERR_FILENOTFOUND = -2;
    /** ERROR FILE IO */
    public static final int RESULT_ERR_FILEIO = -3;
    /** ERROR QUOTA NOT ENOUGH */
    public static final int RESULT_ERR_QUOTANOTENOUGH = -4;
    /** 错误的用户状态 */
    public static final int RESULT_ERR_STATUS = -5;
    /** 特征值过滤不通过 */
    public static final int RESULT_FEATURE_FILTER_ERR = -6;
    /** 本机IP */
    public static final String LOCAL_IP = getLocalIp();

    private static String getLocalIp() {

        try {
            return IpConvert.getLocalIp();
        } catch (Exception e) {
            return "0.0.0.0";
        }
    }

    /**
     * Static, so every Constants instance shares this one value, which starts true.
     */
    private static boolean checkSass = true;

    public boolean isCheckSass() {
        return checkSass;
    }

    /**
     * An instance setter for a static field, so a configured bean can flip it. The same value is
     * copied into SwitchController.SAFE_CHECK, so the two agree after a change made through here.
     */
    public void setCheckSass(boolean checkSass) {
        Constants.checkSass = checkSass;
        SwitchController.SAFE_CHECK.set(checkSass);
    }

    /**
     * Message type codes run from 1 to 5, with no zero value.
     */
    public static final int MSG_TYPE_TEXT = 1;
    public static final int MSG_TYPE_ARTICLES = 2;
    public static final int MSG_TYPE_IMAGE = 3;
    public static final int MSG_TYPE_VOICE = 4;
    public static final int MSG_TYPE_POSITION = 5;

    public static final String FIELD_SUBSCRIBE_COUNT = "s";
    public static final String FIELD_QUOTA = "q";
    public static final String FIELD_FILE_PROCESS_TIME = "p";
    public static final String FIELD_FILE_UPDATE_TIME = "ud";
    public static final String FIELD_FILE_SEQUENCE = "fis";
    public static final String FIELD_FOLDER_SEQUENCE = "fos";
    public static final String FIELD_ACTIVE_TIME = "a";
    public static final String FIELD_SEND_TIME = "d";
    public static final String FIELD_SEND_LIMIT = "sl";
    public static final String FIELD_SEND_LIMIT_UNIT = "slu";
    public static final String FIELD_UNIT_START_DATE = "usd";
    public static final String FIELD_UNIT_SEND_NUM = "usn";

    public static final int APP_ID = 575;
    public static final int FANS_PLATFORM_APP_ID = 576;
    public static final long SOURCE = 2484493582l;
    public static final String IM_APPKEY = "YOUR_IM_APPKEY";

    /**
     * Quota change direction: 0 increases and 1 decreases.
     */
    public static final int QUOTA_CHANGE_TYPE_INCREASE = 0;
    public static final int QUOTA_CHANGE_TYPE_DECREASE = 1;

    public static final int REGIS_TIME_TYPE = 1;//注册时间过滤模式
    public static final int ACTIVE_TIME_TYPE = 2;//活跃时间过滤模式

    public static final int MAX_FANSUID_LENGTH = 50;

    /**
     * Shared switch that starts true; AtomicBoolean lets threads read and set it without locking.
     */
    public static AtomicBoolean EVENT_CONTROLLER = new AtomicBoolean(true);
    /**
     * Starts at 60 * 1000 = 60000 and can be changed atomically at run time.
     */
    public static AtomicInteger TIMEOUT_SCALE = new AtomicInteger(60 * 1000);
    /**
     * 24 * 60 = 1440 minutes, which is one day.
     */
    public static long VID_CACHE_EXPIRE_MINUTE = 24 * 60;
    public static final long OP_TIMEOUT_L = 100;

    public static final String DEFAULT_SUBSCRIBE = "订阅事件消息";
    public static final String DEFAULT_UNSUBSCRIBE = "取消订阅事件消息";

    public final static int AUTH_ON = 1;

    /**
     * 开关默认值
     */
    public final static int SWITCHER_DEFAULT_VALUE = 0;
    /**
     * Switch values lie in 0..3, which covers the two masks below alone and combined. 1 is close,
     * 2 is open, 3 has both bits set and 0 has neither.
     */
    public final static int SWITCHER_MIN_VALUE = 0;
    public final static int SWITCHER_MAX_VALUE = 3;
    /** 位掩码：关闭开关 */
    public final static int SWITCHER_CLOSE = 1;
    /** 位掩码：打开开关 */
    public final static int SWITCHER_OPEN = 2;
}
