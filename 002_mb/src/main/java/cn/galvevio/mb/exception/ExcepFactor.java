/*
 * Holds a fixed catalogue of error descriptors. Each one pairs an HTTP status with a numeric
 * application error code and a message text. Callers share the public static final constants
 * instead of building new instances, and an MbException carries one of them so that the status,
 * code and message of a failure travel together. Instances cannot change once built, and since
 * equals is not overridden, two descriptors match only when they are the same constant object.
 */
package cn.galvevio.mb.exception;

import org.springframework.http.HttpStatus;

public class ExcepFactor {
	/**
	 * The code 500 here repeats the HTTP status value, but elsewhere the code is chosen apart from
	 * the status; for example, E_AUTH has status 401 and code 10000.
	 */
	public static final ExcepFactor E_SYSTEM_ERROR = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 500, "系统异常");

	/**
	 * Codes in the 2000x range are used only by these two order-placement and order-payment
	 * constants.
	 */
	public static final ExcepFactor E_MAKE_ORDER = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 20000, "下订单系统异常");

	public static final ExcepFactor E_PAY_ORDER = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 20001, "支付订单系统异常");

	/**
	 * Codes 10000 to 10009 have five digits; from E_QUERY_QUOTA on, the sequence continues with
	 * six-digit values starting at 100010, so 10009 and 100010 are neighbours in sequence but far
	 * apart as ints.
	 */
	public static final ExcepFactor E_AUTH = new ExcepFactor(HttpStatus.UNAUTHORIZED, 10000, "认证失败");

	public static final ExcepFactor E_UID_FORMAT = new ExcepFactor(HttpStatus.BAD_REQUEST, 10001, "用户id参数错误");

	public static final ExcepFactor E_REQUEST = new ExcepFactor(HttpStatus.BAD_REQUEST, 10002, "错误参数请求");

	public static final ExcepFactor E_ORDER = new ExcepFactor(HttpStatus.NOT_ACCEPTABLE, 10003, "请求订单错误或该订单已经被支付过");
	/**
	 * E_ORDER above is the only constant here that uses 406 NOT_ACCEPTABLE as its status.
	 */
	public static final ExcepFactor E_ORDER_NUM = new ExcepFactor(HttpStatus.BAD_REQUEST, 10004, "不合法订单号");
	public static final ExcepFactor E_ORDER_PROCESS = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 10005, "订单群发异常");
	public static final ExcepFactor E_FILE_ADDRESS = new ExcepFactor(HttpStatus.BAD_REQUEST, 10006, "平台群发接口地址文件为空");
	public static final ExcepFactor E_GROUP_MESSAGE_BYFILE_PROCESS = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 10007,
			"平台群发接口异常");
	public static final ExcepFactor E_QUERY_QUOTA_LIMIT = new ExcepFactor(HttpStatus.BAD_REQUEST, 10008, "查询配额限制错误");
	public static final ExcepFactor E_CIRCLE_QUOTA = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 10009, "设置周期配额错误");
	public static final ExcepFactor E_QUERY_QUOTA = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100010, "查询粉丝配额错误");
	public static final ExcepFactor E_QUERY_GROUP_MESSAGE_STATUS = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100011,
			"查询群发私信发送状态错误");
	public static final ExcepFactor E_CELL_CHECK_QUOTA = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100012, "Cell查询下订单配额信息错误");

	public static final ExcepFactor E_CELL_QUOTA_AMOUNT = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100013, "Cell查询粉丝配额数量错误");

	public static final ExcepFactor E_CELL_QUOTA_LIMIT = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100014, "Cell查询粉丝周期限制错误");

	public static final ExcepFactor E_CELL_SET_CIRCLE_QUOTA = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100015, "Cell设置周期配额错误");

	public static final ExcepFactor E_MAKE_ORDER_BY_UIDS = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100016,
			"Node Uids列表方式下订单异常");
	public static final ExcepFactor E_MAKE_ORDER_BY_FILTER = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100017,
			"Node 筛选方式下订单异常");

	public static final ExcepFactor E_GROUP_MESSAGE_BYUIDS_PROCESS = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100018,
			"平台群发列表方式接口异常");

	public static final ExcepFactor E_GROUP_MESSAGE_BYUIDS_LENGTH = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100019,
			"平台群发列表方式Uid超长异常");

	public static final ExcepFactor E_QUOTA_GROUP_MESSAGE = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100020,
			"商业群发结果Json构造异常");

	public static final ExcepFactor E_PLATFORM_BYFILE_GROUP_MESSAGE = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100021,
			"平台群发文件方式结果Json构造异常");

	public static final ExcepFactor E_PLATFORM_BYUIDS_GROUP_MESSAGE = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100022,
			"平台群发Uid列表方式结果Json构造异常");
	public static final ExcepFactor E_DM_TYPE_NULL = new ExcepFactor(HttpStatus.BAD_REQUEST, 100023, "私信群发类型空异常");

	/**
	 * This constant only carries the text about types 0, 1 and 2; no check on a type value happens
	 * in this class.
	 */
	public static final ExcepFactor E_DM_TYPE_MISMATCH = new ExcepFactor(HttpStatus.BAD_REQUEST, 100024, "私信群发类型不匹配异常，目前只支持0，1，2三类，具体细节参加接口文档");

	public static final ExcepFactor E_PLATFORM_BYFILE_CELL_REQUEST = new ExcepFactor(HttpStatus.BAD_REQUEST, 100025, "平台群发文件参数异常");

	public static final ExcepFactor E_PLATFORM_BYUIDS_CELL_REQUEST = new ExcepFactor(HttpStatus.BAD_REQUEST, 100026,
			"平台群发Uids方式cell参数异常");

	public static final ExcepFactor E_QUOTA_CELL_REQUEST = new ExcepFactor(HttpStatus.BAD_REQUEST, 100027, "商业群发cell参数异常");

	public static final ExcepFactor E_FANS_SRC_FILE_NOT_EXIST = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100028,
			"用户粉丝列表源文件不存在异常");

	public static final ExcepFactor E_FANS_WRITE_IO = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100029,
			"写用户粉丝分cell文件IO异常");

	public static final ExcepFactor E_SERVICE_UNACCESS = new ExcepFactor(HttpStatus.BAD_REQUEST, 100030,
			"用户群发服务未开通或无法获得用户粉丝信息");

	/**
	 * Both limit-query constants carry 204 NO_CONTENT, and getStatus returns it unchanged, because
	 * a constant's status is whatever it was built with and is never derived from its code.
	 */
	public static final ExcepFactor E_GET_FLOW_LIMIT = new ExcepFactor(HttpStatus.NO_CONTENT, 100031,
			"查询用户流量限制异常");

	public static final ExcepFactor E_GET_CIRCLE_LIMIT = new ExcepFactor(HttpStatus.NO_CONTENT, 100032,
			"查询用户周期限制异常");

	public static final ExcepFactor E_SET_FLOW_LIMIT = new ExcepFactor(HttpStatus.BAD_REQUEST, 100033,
			"设置用户流量限制异常");

	public static final ExcepFactor E_SET_CIRCLE_LIMIT = new ExcepFactor(HttpStatus.BAD_REQUEST, 100034,
			"设置用户周期限制异常");

	public static final ExcepFactor E_SUBSCRIBE = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100035,
			"添加订阅异常");

	public static final ExcepFactor E_UNSUBSCRIBE = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100036,
			"取消订阅异常");

	public static final ExcepFactor E_IS_SUBSCRIBED = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100037,
			"检查订阅关系异常");

	public static final ExcepFactor E_FANS_FORMAT = new ExcepFactor(HttpStatus.BAD_REQUEST, 100038,
			"请求发送的粉丝文件格式异常");

	public static final ExcepFactor E_QUOTA_CHANGE = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100039,
			"用户配额变更异常");

	public static final ExcepFactor E_SUBSCRIBE_NUM = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100040,
			"查询用户订阅数异常");
	
	/**
	 * Like the limit queries above, the two reply-type constants are built with 204 NO_CONTENT as
	 * their status.
	 */
	public static final ExcepFactor E_GET_REPLY_TYPE = new ExcepFactor(HttpStatus.NO_CONTENT, 100041,
			"查询用户回复类型异常");
	public static final ExcepFactor E_SET_REPLY_TYPE = new ExcepFactor(HttpStatus.NO_CONTENT, 100042,
			"设置用户回复类型异常");
	public static final ExcepFactor E_ORDER_REQUEST = new ExcepFactor(HttpStatus.BAD_REQUEST, 100043,
			"无法获取到该订单信息");
	public static final ExcepFactor E_ORDERID_FORMAT = new ExcepFactor(HttpStatus.BAD_REQUEST, 100044,
			"order_id参数错误");
	
	public static final ExcepFactor E_LOGOUT = new ExcepFactor(HttpStatus.BAD_REQUEST, 100045,
			"用户注销帐号异常");
	
	public static final ExcepFactor E_GET_USERINFO = new ExcepFactor(HttpStatus.BAD_REQUEST, 100046,
			"查询用户帐号异常");
	public static final ExcepFactor E_NEED_QUOTA = new ExcepFactor(HttpStatus.BAD_REQUEST, 100047,
			"用户配额数不足");
	public static final ExcepFactor E_QUOTA = new ExcepFactor(HttpStatus.BAD_REQUEST, 100048,
			"用户余额不足");

	public static final ExcepFactor E_ORDER_CANNOT_REDO = new ExcepFactor(HttpStatus.BAD_REQUEST, 100049,
			"订单状态错误，无法重做");

	public static final ExcepFactor E_DATA_JSON = new ExcepFactor(HttpStatus.BAD_REQUEST, 100050,
			"Data Json解析错误");

	public static final ExcepFactor E_DB_UPDATE = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100051, "数据库更新失败");

	public static final ExcepFactor E_NOT_ALL_SUB = new ExcepFactor(HttpStatus.BAD_REQUEST, 100052, "uids群发全部不是订阅用户");
	
	public static final ExcepFactor E_NONFANS_NOT_ALLOWED = new ExcepFactor(HttpStatus.BAD_REQUEST, 100053, "权限不足，无法向非粉丝用户发送私信");
	
	public static final ExcepFactor E_NONFANS_LIMIT = new ExcepFactor(HttpStatus.BAD_REQUEST, 100054, "已达到非粉丝发送限制");
	
	/**
	 * 100058 is declared before 100055 to 100057 further down, so declaration order does not
	 * follow code order.
	 */
	public static final ExcepFactor E_SERVER_BUSY = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 100058, "服务器忙，请稍后再试");

	/**
	 * 400053 lies outside the 1000xx sequence; it shares its last digits with
	 * E_NONFANS_NOT_ALLOWED (100053), but the two are different int values.
	 */
	public static final ExcepFactor E_NOT_SUBSCRIBE = new ExcepFactor(HttpStatus.BAD_REQUEST, 400053, "需要订阅关系");

	public static final ExcepFactor E_SET_REPLY_SWITCHER = new ExcepFactor(HttpStatus.BAD_REQUEST, 100055,
			"设置用户回复开关异常");
	
	public static final ExcepFactor E_NOT_EDIT_MODE = new ExcepFactor(HttpStatus.BAD_REQUEST, 100056,
			"不在编辑模式下");
	
	public static final ExcepFactor E_NOT_VERIFIED_USER = new ExcepFactor(HttpStatus.BAD_REQUEST, 100057,
			"非V用户");
	
	/**
	 * All three fields are final and set once in the constructor, so a constant's status, code and
	 * message stay fixed after class initialization.
	 */
	private final HttpStatus httpStatus;
	private final int errorCode;
	private final String errorMsg;

	/**
	 * Protected access lets only this package or a subclass create descriptors; the values are
	 * stored as given, with no null or range check.
	 */
	protected ExcepFactor(HttpStatus httpStatus, int errorCode, String errorMsg) {
		this.httpStatus = httpStatus;
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public HttpStatus getStatus() {
		return httpStatus;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	@Override
	public String toString() {
		// Joins status, code and message with tabs; for example, E_REQUEST yields the HttpStatus's
		// own toString text, then a tab, 10002, a tab and its message.
		return String.format("%s\t%s\t%s", this.getStatus(), this.getErrorCode(), this.getErrorMsg());
	}

}
