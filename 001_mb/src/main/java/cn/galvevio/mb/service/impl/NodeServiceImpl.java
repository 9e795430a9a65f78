/*
 * Implements the message-box node service: each call checks that the user exists (a stored record,
 * or a positive vid), reads and writes users, limits, subscriptions and quotas through
 * UserStorage, SubscribeStorage and NodeQuotaService, and answers with a JSON string built by
 * JsonBuilder. Subscription changes also reach a sub-group queue writer and an optional event
 * queue. When enabled, they also trigger an asynchronous HTTP call that creates a follow relation.
 * Runtime switches from SwitchController and a SwitcherManager decide whether file-server
 * refreshes, subscription lookups and verified-user filters run. Setters wire the collaborators,
 * and init must run before any switcher-based check because it alone fills swManager.
 */
package cn.galvevio.mb.service.impl;

import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.api.user.service.UserMappingService;
import cn.galvevio.mb.Limit;
import cn.galvevio.mb.UserInfo;
import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.exception.MbException;
import cn.galvevio.mb.mcq.SubGroupMcqWriter;
import cn.galvevio.mb.module.QuotaRedisData;
import cn.galvevio.mb.service.AuthService;
import cn.galvevio.mb.service.NodeQuotaService;
import cn.galvevio.mb.service.NodeService;
import cn.galvevio.mb.storage.SubscribeStorage;
import cn.galvevio.mb.storage.UserStorage;
import cn.galvevio.mb.util.Constants;
import cn.galvevio.mb.util.DateUtil;
import cn.galvevio.mb.util.ParamCheckUtil;
import cn.galvevio.mb.util.SwitchController;
import cn.galvevio.mb.util.Util;

import com.weibo.platform.commons.switcher.Switcher;
import com.weibo.platform.commons.switcher.SwitcherManager;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from injected collaborators and settings, the only resource the class owns is the fixed
 * thread pool that addSubscribe uses for follow calls.
 */
public class NodeServiceImpl implements NodeService {
	private static final Logger log = LoggerFactory.getLogger(NodeServiceImpl.class);
	/**
	 * Separate named logger for audit and product-event lines; each line is a marker tag followed
	 * by a JSON object.
	 */
	private static final Logger scribe = LoggerFactory.getLogger("scribe_messagebox");
	private UserStorage userStorage;
	private SubscribeStorage subscribeStorage;

	private FriendService friendService;
	private ApacheHttpClient httpClient;
	private int fansSize = 20000;
	/**
	 * Number of buckets getIndex spreads uids over when setFansToSub groups them for storage
	 * updates.
	 */
	private int userTableCount = 2;

	private List<String> fileSystemUrls;
	private UserMappingService userMappingService;

	private NodeQuotaService nodeQuotaService;

	private AuthService authService;
	
	/**
	 * Endpoint that the asynchronous task in addSubscribe posts to when creating the follow
	 * relation; setAddAttitionUrl can replace it.
	 */
	private String addAttitionUrl="http://i.api.weibo.com/2/friendships/create.json";

	public void setUserStorage(UserStorage userStorage) {
		this.userStorage = userStorage;
	}

	public void setSubGroupMcqWriter(SubGroupMcqWriter subGroupMcqWriter) {
		this.subGroupMcqWriter = subGroupMcqWriter;
	}

	public SubGroupMcqWriter getSubGroupMcqWriter() {
		return subGroupMcqWriter;
	}

	/**
	 * Must run once after wiring: checkUserVerified and getMySubscribeList dereference swManager,
	 * which is assigned only here.
	 */
	public void init() {
		log.info("<!--Quota-->"
				+ new JsonBuilder().append("desc", "node service start!").flip().toString());

		swManager = SwitcherManagerFactoryLoader.getSwitcherManagerFactory().getSwitcherManager();
	}

	public NodeServiceImpl() {
	}

	public void setUserMappingService(UserMappingService userMappingService) {
		this.userMappingService = userMappingService;
	}

	public void setSubscribeStorage(SubscribeStorage subscribeStorage) {
		this.subscribeStorage = subscribeStorage;
	}

	public void setAuthOnOff(int authOnOff) {
		this.authOnOff = authOnOff;
	}

	public void setHttpClient(ApacheHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * When true, each newly stored subscription also queues the follow call in addSubscribe; it
	 * defaults to on.
	 */
	private boolean addSubscribeWithAttention = true;

	/**
	 * Count of bucket lists that setFansToSub allocates and walks when grouping uids.
	 */
	private int cellNum;
	/**
	 * Maximum age of the last active time, in the same units as the difference from
	 * System.currentTimeMillis, before activeStatuesCheck asks the file servers to refresh the
	 * user.
	 */
	private int defaultActiveTime;
	private McqBaseWriter mcqWriter;
	private SwitcherManager swManager;
	private int authOnOff;
	private SubGroupMcqWriter subGroupMcqWriter;

	public void setCellNum(int cellNum) {
		this.cellNum = cellNum;
	}

	@Override
	public int getAuthOnOff() {
		return authOnOff;
	}

	@Override
	public String activeStatuesCheck(long uid, String type) {
		if (!SwitchController.fileSystemController.get()) {
			return new JsonBuilder().append("uid", uid).append("status", 0).flip().toString();
		}

		if (!isVidExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}

		long start = System.currentTimeMillis();
		long regTime = nodeQuotaService.getRegisTime(uid, Constants.REGIS_TIME_TYPE);
		int res = 0;
		int count = 0;

		int initFansfileTime = SwitchController.initFansfileTime;
		log.debug("uid:" + uid + "regTime:" + regTime + ",start time:" + start + ",start-reg:" + (start - regTime)
				+ ",default:" + initFansfileTime);
		// 注册时间在 initFansfileTime 之内的用户直接返回
		if (start - regTime <= initFansfileTime) {
			return new JsonBuilder().append("uid", uid).append("status", 0)
					.flip().toString();
		}

		long activeTime = nodeQuotaService.getRegisTime(uid, Constants.ACTIVE_TIME_TYPE);
		if (start - activeTime > defaultActiveTime) {
			log.warn("User:" + uid + " file refresh fail! Prepare to file server!");
			Map<String, String> nameValues = new HashMap<String, String>();
			nameValues.put("uid", String.valueOf(uid));

			// count runs 0, 1, 2, so the file servers are tried in at most three rounds, and a
			// return of 1 stops early.
			while (count <= 2) {
				res = callFileServer(nameValues);
				if (res == 1) {
					break;
				}
				count++;
			}
		} else {
			log.warn("User:" + uid + " file refresh succ!");
		}

		return new JsonBuilder().append("uid", uid).append("status", 1).flip().toString();

	}

	/**
	 * Posts the uid to each configured URL in order and returns 1 at the first server whose body
	 * parses as the integer 1. A non-1 body, a non-numeric body or any exception moves on to the
	 * next URL, so 0 means no URL answered 1.
	 */
	private int callFileServer(Map<String, String> nameValues) {
		for (String url : fileSystemUrls) {
			String res = null;
			try {
				res = httpClient.post(url, nameValues);
				if (Integer.parseInt(res) != 1) {
					continue;
				}
				return 1;
			} catch (Exception e) {
				log.error("parse http response failed! uid:" + nameValues.get("uid") + ", url:" + url
						+ ", httpResponse:" + res, e);
			}
		}
		return 0;

	}

	@Override
	public String logout(long uid, boolean isDeletedAll) {
		if (!isUserExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		boolean ret = userStorage.deleteUserInfo(uid, isDeletedAll);

		JsonBuilder jb = new JsonBuilder();
		jb.append("uid", uid);
		if (ret) {
			jb.append("result", true);
		} else {
			jb.append("result", false);
		}
		scribe.info("<!--audit:quota:order-->"
				+ new JsonBuilder().append("action", "logout").append("host", Constants.LOCAL_IP)
						.append("uid", uid).append("is_delete_all", isDeletedAll).append("error_code", 0)
						.append("desc", ret).append("logout_time", new Timestamp(System.currentTimeMillis()).toString())
						.flip().toString());

		return jb.flip().toString();
	}

	@Override
	public void checkUserVerified(long uid) {
		Switcher switcher = swManager
				.getSwitcher("feature.msgbox.node.setflow.filter_vuser");
		if (switcher != null && switcher.isOpen()) {
			Map<Long, Boolean> isUserVerifiedMap =
					userMappingService.getUsersIsVerified(new long[] { uid });
			if (isUserVerifiedMap.get(uid) == null || !isUserVerifiedMap.get(uid)) {
				log.warn("checkVerified fail, user is not Verified, uid:" + uid);
				throw new MbException(ExcepFactor.E_NOT_VERIFIED_USER);
			}
		}
	}
	
	@Override
	public String setFlowLimit(long uid, int amount, int unit) {
		String res = null;
		int vid = userStorage.getVid(uid);
		if (vid == 0) {
			checkUserVerified(uid);
			userStorage.setVid(uid);
			subscribeStorage.initSubscribeRedisData(uid);
		}
		UserInfo userInfo = new UserInfo();
		userInfo.uid = uid;
		Limit limit = new Limit();
		limit.amount = amount;
		limit.unit = unit;
		userInfo.limit = limit;
		long updateTime = System.currentTimeMillis();
		if (userStorage.updateUserInfo(userInfo)) {
			JsonBuilder jb = new JsonBuilder();
			jb.append("uid", uid).append("amount", amount).append("unit", unit)
					.append("created_at", DateUtil.timeConverter(updateTime)).flip();
			res = jb.toString();
			scribe.info("<!--audit:quota:limit-->"
					+ new JsonBuilder().append("action", "set_flow").append("uid", uid).append("amount", amount)
							.append("unit", unit).append("desc", "succ").append("time",
									new Timestamp(System.currentTimeMillis()).toString())
							.flip().toString());
		}
		return res;
	}

	@Override
	public String open(long uid) {
		String res = null;
		UserInfo userInfo = new UserInfo();
		userInfo.uid = uid;
		long updateTime = System.currentTimeMillis();
		if (userStorage.updateUserInfo(userInfo)) {
			JsonBuilder jb = new JsonBuilder();
			jb.append("uid", uid).append("created_at", DateUtil.timeConverter(updateTime)).flip();
			res = jb.toString();
			scribe.info("<!--audit:quota:open-->"
					+ new JsonBuilder().append("action", "open").append("uid", uid).append("desc", "succ")
							.append("time", new Timestamp(System.currentTimeMillis()).toString())
							.flip().toString());
		}
		return res;
	}

	@Override
	public String setCircleLimit(long uid, int amount, int unit) {
		if (!isVidExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		String res = null;

		UserInfo userInfo = new UserInfo();
		userInfo.uid = uid;
		Limit limit = new Limit();
		limit.amount = amount;
		limit.unit = unit;
		userInfo.subLimit = limit;
		long updateTime = System.currentTimeMillis();
		if (userStorage.updateUserInfo(userInfo)) {
			JsonBuilder jb = new JsonBuilder();
			jb.append("uid", uid).append("amount", amount).append("unit", unit)
					.append("created_at", DateUtil.timeConverter(updateTime)).flip();
			res = jb.toString();
			scribe.info("<!--audit:quota:limit-->"
					+ new JsonBuilder().append("action", "set_circle").append("uid", uid).append("amount", amount)
							.append("unit", unit).append("desc", "succ").append("time",
									new Timestamp(System.currentTimeMillis()).toString())
							.flip().toString());
		}
		return res;
	}

	@Override
	public String getSubscribeNum(long uid) {
		if (!isUserExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		int subscribeNum = subscribeStorage.getSubscribeCount(uid);
		JsonBuilder jb = new JsonBuilder();
		jb.append("uid", uid).append("subscribe_num", subscribeNum).flip();
		return jb.toString();
	}

	@Override
	public String getSubscribes(long vuid, int count, int page) {
		if (!isUserExist(vuid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		int subscribeNum = subscribeStorage.getSubscribeCount(vuid);
		JsonBuilder jb = new JsonBuilder();
		if (subscribeNum > 0) {
			// Page 3 with count 20 gives offset 40.
			int begin = (page - 1) * count;
			List<Long> list = subscribeStorage.getSubscribes(vuid, begin, count);
			List<JsonBuilder> jblist = new ArrayList<JsonBuilder>(list.size());
			for (Long uid : list) {
				JsonBuilder jba = new JsonBuilder();
				jba.append("uid", uid);
				jba.append("time", subscribeStorage.isSubscribed(vuid, uid));
				jblist.add(jba.flip());
			}
			jb.appendJsonArr("uids", jblist);
		} else {
			jb.appendJsonArr("uids", new ArrayList<JsonBuilder>(0));
		}
		jb.append("amount", subscribeNum);
		jb.append("uid", vuid);
		jb.flip();
		return jb.toString();
	}

	@Override
	public String getSubscribes(long uid, String start_time, int count) {
		if (!isVidExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		List<Long> list = subscribeStorage.getSubscribes(uid, start_time, count);
		JsonBuilder jb = new JsonBuilder();
		Long current_time = list.get(list.size() - 1);
		list.remove(list.size() - 1);
		// Long.MIN_VALUE as the current cursor is replaced by start_time parsed as a long.
		if (current_time == Long.MIN_VALUE) {
			current_time = Long.parseLong(start_time);
		}
		jb.append("current_time", current_time);
		jb.append("next_time", list.get(list.size() - 1));
		list.remove(list.size() - 1);
		jb.append("total_number", subscribeStorage.getSubscribeCount(uid));
		jb.appendLongList("ids", list);
		jb.flip();
		return jb.toString();
	}

	@Override
	public String getSubscribesByNextUid(long uid, String start_uid, int count) {
		if (!isVidExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}

		List<Long> list = subscribeStorage.getSubscribesByNextUid(uid, start_uid, count);
		JsonBuilder jb = new JsonBuilder();
		jb.append("total", subscribeStorage.getSubscribeCount(uid));
		jb.append("count", list.size() - 1);

		long next_uid = list.get(list.size() - 1);
		JsonBuilder jbuid = new JsonBuilder();

		long[] uids = new long[list.size() - 1];
		for (int i = 0; i < uids.length; ++i) {
			uids[i] = list.get(i);
		}
		jbuid.appendStrArr("uids", uids);
		jbuid.flip();
		jb.append("data", jbuid);
		if (0 == next_uid) {
			jb.append("next_uid", "");
		} else {
			jb.append("next_uid", Long.toString(next_uid));
		}
		jb.flip();

		return jb.toString();
	}

	@Override
	public long getSubscribesCustomGroup(long uid, long uidFrom) {
		if (!isUserExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		return subscribeStorage.getSubscribesCustomGroup(uid, uidFrom);
	}

	@Override
	public boolean isUserExist(long uid) {
		return userStorage.isUserExist(uid);
	}

	/**
	 * Stricter than isUserExist: it requires a positive vid, which setFlowLimit assigns, rather
	 * than just a stored user record.
	 */
	@Override
	public boolean isVidExist(long uid) {
		return userStorage.getVid(uid) > 0;
	}

	@Override
	public String changeQuota(long uid, int amount, int type) {
		JsonBuilder jb = new JsonBuilder();
		if (!isVidExist(uid)) {
			scribe.warn("<!--audit:quota-->" + new JsonBuilder().append("action", "change").append("uid", uid)
					.append("amount", amount).append("type", type).append("error_code",
							ExcepFactor.E_SERVICE_UNACCESS.getErrorCode())
					.append("host", Constants.LOCAL_IP).append("desc", "fail, user not existed").flip()
					.toString());
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		if (Constants.QUOTA_CHANGE_TYPE_INCREASE == type) {
			if (!nodeQuotaService.addBusiness(uid, amount)) {
				scribe.error("<!--audit:quota-->" + new JsonBuilder().append("action", "change").append("uid", uid)
						.append("amount", amount).append("type", type).append("error_code",
								ExcepFactor.E_QUOTA_CHANGE.getErrorCode())
						.append("host", Constants.LOCAL_IP).append("desc", "fail, add business").flip()
						.toString());
				throw new MbException(ExcepFactor.E_QUOTA_CHANGE);
			}
			jb.append("uid", uid).append("amount", amount).append("result", true);
		} else {
			int quota = nodeQuotaService.consumeBusiness(uid, amount);
			scribe.info("<!--audit:quota-->" + new JsonBuilder().append("action", "change").append("uid", uid)
					.append("amount", amount).append("type", type).append("host", Constants.LOCAL_IP)
					.append("quota", quota).append("desc", "succ").flip().toString());
			// A negative return means the balance fell short by that much: -5 gives result false
			// with quota_needed 5.
			if (quota >= 0) {
				jb.append("uid", uid).append("amount", amount).append("result", true);
			} else {
				jb.append("uid", uid).append("amount", amount).append("result", false).append("quota_needed", 0 - quota);
			}
		}
		int balance = nodeQuotaService.getBusiness(uid);
		scribe.info("<!--audit:quota-->" + new JsonBuilder().append("action", "change").append("uid", uid)
				.append("balance", balance).append("amount", amount).append("type", type).flip().toString());
		return jb.flip().toString();
	}

	@Override
	public String addSubscribe(long uid, long fansuid, String reason) {
		return addSubscribe(uid, fansuid, reason, false);
	}

	/**
	 * Built by Executors.newFixedThreadPool, so it has 128 threads and an unbounded queue; tasks
	 * wait rather than being rejected when every thread is busy.
	 */
	private ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(128);

	@Override
	public String addSubscribe(long uid, long fansuid, String reason, boolean returnPreSubscribeStatus) {
		if (!isUserExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		JsonBuilder jb = new JsonBuilder();
		jb.append("uid", uid).append("uid_from", fansuid);
		long created_at = System.currentTimeMillis();
		if (subscribeStorage.subscribe(uid, fansuid, created_at, returnPreSubscribeStatus)) {
			// 对增加订阅（私信粉丝）加相应的关注行为
			if (addSubscribeWithAttention) {
				// The task runs after the method may already have returned, so its HTTP failures
				// are only logged and never change the JSON result.
				threadPool.execute(new Runnable() {

					@Override
					public void run() {
						log.info("add Subscribe :create attation task begin! uid:" + uid + ",fansid:" + fansuid
								+ ",time:" + created_at);
						String result = null;
						try {
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("uid", uid);
							param.put("source", Constants.SOURCE);
							
							Map<String,String> header = new HashMap<String,String>();
							// Auth headers are prepared for fansuid, while the request body names
							// uid.
							authService.prepareTauthHeader(String.valueOf(fansuid), header);
							
							result = httpClient.post(addAttitionUrl, param,header,"utf-8");
							JsonWrapper jw = new JsonWrapper(result);
							// A missing error_code reads as 0, so only a positive code is logged
							// as an error.
							if (jw.getLong("error_code", 0) > 0) {
								log.warn("add Subscribe :create attation error,uid:" + uid
										+ ",fromuid:" + fansuid + ",time:" + created_at + ",error_code:"
										+ jw.getLong("error_code", 0) + ",error:" + jw.getString("error"));
							}
						} catch (Exception e) {
							log.error("<!--audit--> addSubscribe failed:can't add attention! uid:"
									+ uid + ",fansid:" + fansuid + ",time:"
									+ created_at + ", http call result:" + result,
									e);
						}
					}
				});
			}
			subGroupMcqWriter.writeSubGroupAdd(uid, fansuid, 10000L);
			scribe.info("<!--PRD.message.subscribe>" + new JsonBuilder().append("action", "subscribe")
					.append("uid", uid).append("uid_s", fansuid)
					.append("finish_time", DateUtil.timeConverter(System.currentTimeMillis())).flip().toString());
			pushToEventMcq(uid, fansuid, reason, "add");
			jb.append("result", true).append("created_at", DateUtil.timeConverter(created_at));
		} else {
			jb.append("result", false);
		}
		return jb.flip().toString();
	}

	@Override
	public String cancelSubscribe(long uid, long fansuid, String reason) {
		if (!isUserExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		JsonBuilder jb = new JsonBuilder();
		jb.append("uid_to", uid).append("uid", fansuid);
		if (subscribeStorage.unsubscribe(uid, fansuid)) {
			scribe.info("!--PRD.message.subscribe" + new JsonBuilder().append("action", "unsubscribe")
					.append("uid", uid).append("uid_s", fansuid)
					.append("finish_time", DateUtil.timeConverter(System.currentTimeMillis())).flip().toString());
			pushToEventMcq(uid, fansuid, reason, "cancel");
			jb.append("result", true);
		} else {
			jb.append("result", false);
		}
		return jb.flip().toString();
	}

	/**
	 * Reloads the UserInfo on each call. An event goes out only for users whose replyType is 1,
	 * and only while the event switch is on.
	 */
	private void pushToEventMcq(long uid, long fansuid, String reason, String type) {
		UserInfo ui = userStorage.getUserInfo(uid);

		if (ui.replyType == 1 && Constants.EVENT_CONTROLLER.get()) {
			String json = buildEventJson(uid, fansuid, reason, type);
			mcqWriter.writeMsg(json);
			log.info("write mcq finish! Msg:" + json);
		}
	}

	/**
	 * Builds an event with uid as receiver, fansuid as sender and reason as text. Any type other
	 * than add is reported with subtype unsubscribe.
	 */
	private String buildEventJson(long uid, long fansuid, String reason, String type) {
		JsonBuilder jb = new JsonBuilder();
		JsonBuilder data = new JsonBuilder();
		jb.append("type", "event").append("receiver_id", uid).append("sender_id", fansuid)
				.append("created_at", ApiUtil.formatDate(new Date(System.currentTimeMillis()), ""))
				.append("text", reason);

		if ("add".equals(type)) {
			data.append("subtype", "subscribe");
		} else {
			data.append("subtype", "unsubscribe");
		}

		return jb.append("data", data.flip()).flip().toString();
	}


	@Override
	public String isSubscribed(long uid, long fansuid) {
		if (!isUserExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		JsonBuilder jb = new JsonBuilder();
		jb.append("uid", uid).append("uid_from", fansuid);
		long subscribeTime = 0;
		if (SwitchController.querySubscribe.get()) {
			subscribeTime = subscribeStorage.isSubscribed(uid, fansuid);
		}

		if (subscribeTime > 0) {
			jb.append("is_subscribed", true).append("created_at", DateUtil.timeConverter(subscribeTime));
		} else {
			jb.append("is_subscribed", false);
		}
		return jb.flip().toString();
	}

	@Override
	public String queryQuotaAmount(long uid, long fansuid) {
		if (!isVidExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		int business = nodeQuotaService.getBusiness(uid);
		JsonBuilder jb = new JsonBuilder();
		if (fansuid != 0) {
			int pingpong = nodeQuotaService.getPingPong(uid, fansuid);
			jb.append("uid", uid).append("business", business).append("pingpong", pingpong)
					.flip();
		} else {

			jb.append("uid", uid).append("business", business).flip();
		}

		return jb.toString();
	}

	public void setFriendService(FriendService friendService) {
		this.friendService = friendService;
	}

	@Override
	public String setReplyType(long uid, int replyType) {
		String res = null;
		UserInfo userInfo = new UserInfo();
		userInfo.uid = uid;
		userInfo.replyType = replyType;
		if (userStorage.updateUserReplyType(userInfo)) {
			JsonBuilder jb = new JsonBuilder();
			jb.append("uid", uid).append("reply_type", replyType).append("result", true).flip();
			res = jb.toString();
		}
		scribe.info("<!--audit:quota:reply_type-->"
				+ new JsonBuilder().append("action", "set_reply_type").append("uid", uid)
						.append("reply_type", replyType).append("time", new Timestamp(System.currentTimeMillis())
								.toString())
						.flip().toString());
		return res;
	}

	@Override
	public String setEditModeSwitcher(long uid, String menuSwitcher, String autoReplySwitcher) {
		String res = null;
		UserInfo userInfo = new UserInfo();
		userInfo.uid = uid;
		userInfo.menuSwitcher = ParamCheckUtil.getIntAndCheck(false, Constants.SWITCHER_DEFAULT_VALUE, menuSwitcher,
				Constants.SWITCHER_MIN_VALUE, Constants.SWITCHER_MAX_VALUE);
		userInfo.autoReplySwitcher = ParamCheckUtil.getIntAndCheck(false, Constants.SWITCHER_DEFAULT_VALUE, autoReplySwitcher,
				Constants.SWITCHER_MIN_VALUE, Constants.SWITCHER_MAX_VALUE);
		if (userStorage.updateUserInfo(userInfo)) {
			JsonBuilder jb = new JsonBuilder();
			jb.append("uid", uid).append("result", true).flip();
			res = jb.toString();
		}
		return res;
	}


	@Override
	public String addPingPang(long uid, List<Long> fansuid, int amount, int action) {
		if (isVidExist(uid)) {
			StringBuilder sb = new StringBuilder();
			int failCount = 0;
			for (long uidItem : fansuid) {
				boolean result = nodeQuotaService.addPingPong(uid, uidItem, amount);
				if (!result) {
					sb.append(uidItem + ",");
					failCount++;
				}
			}
			if (failCount > 0) {
				log.warn("group add pingpang failed:" + sb.toString());
			}
			return new JsonBuilder().append("uid", uid).append("fail_uids", sb.toString()).append("action", action)
					.flip().toString();
		} else {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
	}

	@Override
	public String consumePingPang(long uid, List<Long> fansuid, int amount, int action) {
		if (isVidExist(uid)) {
			StringBuilder sb = new StringBuilder();
			int failCount = 0;
			for (long uidItem : fansuid) {
				boolean result = nodeQuotaService.consumePingPong(uid, uidItem, amount);
				if (!result) {
					sb.append(uidItem + ",");
					failCount++;
				}
			}
			if (failCount > 0) {
				log.warn("group consume pingpang failed:" + sb.toString());
			}
			return new JsonBuilder().append("uid", uid).append("fail_uids", sb.toString()).append("action", action)
					.flip().toString();
		} else {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
	}

	@Override
	public String getPingPang(long uid, long fansuid, int action) {
		if (isVidExist(uid)) {
			int pingpang = nodeQuotaService.getPingPong(uid, fansuid);
			return new JsonBuilder().append("uid", uid).append("fansuid", fansuid)
					.append("amount", pingpang).append("action", action).flip().toString();
		} else {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
	}
	
	@Override
	public List<Long> getMySubscribeList(long uid) {
		long startTime = System.currentTimeMillis();
		long[] attIds =
				friendService.getAttentionIds(uid, 0, System.currentTimeMillis() / 1000, 0, 5000);
		if (attIds == null) {
			return null;
		}
		long finishGetAttentionTime = System.currentTimeMillis();

		int vuserFilteredNum = 0;
		Map<Long, Boolean> isUserVerifiedMap = null;
		Switcher switcher =
				swManager.getSwitcher("feature.msgbox.node.filter_vuser");
		if (switcher != null && switcher.isOpen()) {
			// If the verification lookup fails, the error is logged and the map stays null, so no
			// id is filtered out.
			try {
				isUserVerifiedMap = userMappingService.getUsersIsVerified(attIds);
			} catch (Exception e) {
				log.warn("getMySubscribeList filter vuser error:" + e.getMessage());
			}
		} else {
			log.info("get verified vuser : filter switch off");
		}

		long finishFilterTime = System.currentTimeMillis();

		List<Long> attList = new ArrayList<Long>();
		List<Long> res = new ArrayList<Long>();
		for (int i = 0; i < attIds.length; i++) {
			Boolean isUserVerified = true;
			if (isUserVerifiedMap != null) {
				isUserVerified = isUserVerifiedMap.get(attIds[i]);
				// Ids missing from the map are kept, unlike in checkUserVerified, which rejects a
				// missing entry.
				if (isUserVerified == null) {
					isUserVerified = true;
				}
			}
			if (isUserVerified) {
				attList.add(attIds[i]);
				vuserFilteredNum++;
			}
		}

		Map<Long, Long> checkResult = subscribeStorage.getSubscribeValuesByFans(uid, attList);
		long finishGetsubscribeTime = System.currentTimeMillis();

		for (Map.Entry<Long, Long> entry : checkResult.entrySet()) {
			if (entry.getValue() != 0 && entry.getValue() != QuotaRedisData.UNSUBSCRIBE_FLAG) {
				res.add(entry.getKey());
			}
		}

		log.debug("get my subscribe list stat, user id:" + uid + ",att num:" + attIds.length + ",filtered num:"
				+ attList.size() + ",getAttTime:" + (finishGetAttentionTime - startTime) + ",filterTime:"
				+ (finishFilterTime - finishGetAttentionTime) + ",getSubscribeTime:"
				+ (finishGetsubscribeTime - finishFilterTime) + ",totalTime:"
				+ (finishGetsubscribeTime - startTime));
		return res;
	}

	@Override
	public String setFansToSub(List<Long> uids, int status) {
		if (uids == null || uids.size() == 0) {
			return buildFans2SubJson(uids, new ArrayList<Long>(), status);
		}
		List<List<Long>> uidBuckets = new ArrayList<List<Long>>(userTableCount);
		for (int i = 0; i < cellNum; i++) {
			List<Long> listItem = new ArrayList<Long>();
			uidBuckets.add(listItem);
		}
		for (int i = 0; i < uids.size(); i++) {
			int index = getIndex(uids.get(i));
			uidBuckets.get(index).add(uids.get(i));
		}
		List<Long> failIds = new ArrayList<Long>();
		for (int i = 0; i < cellNum; i++) {
			failIds.addAll(userStorage.updateFansToSubStatus(uidBuckets.get(i), status));
		}
		return buildFans2SubJson(uids, failIds, status);
	}

	/**
	 * Hashes the uid's bytes with Util.crc32, takes the absolute value and reduces it modulo
	 * userTableCount; with userTableCount 2, a hash of 7 lands in bucket 1.
	 */
	private int getIndex(long uid) {
		long h = Util.crc32(Util.long2bytes(uid));
		if (h < 0) {
			h = -h;
		}
		return (int) (h % userTableCount);
	}

	@Override
	public UserInfo getUserInfo(long uid) {
		if (!isUserExist(uid)) {
			throw new MbException(ExcepFactor.E_SERVICE_UNACCESS);
		}
		return userStorage.getUserInfo(uid);
	}

	/**
	 * size counts every requested id, not only those that succeeded, so callers subtract the
	 * fail_uids themselves.
	 */
	private String buildFans2SubJson(final List<Long> ids, List<Long> failIds, int status) {
		return new JsonBuilder().appendLongList("fail_uids", failIds).append("size", ids == null ? 0 : ids.size())
				.append("status", status).flip().toString();
	}

	public void setDefaultActiveTime(int defaultActiveTime) {
		this.defaultActiveTime = defaultActiveTime;
	}

	public void setFileSystemUrls(List<String> fileSystemUrls) {
		this.fileSystemUrls = fileSystemUrls;
	}

	public McqBaseWriter getMcqWriter() {
		return mcqWriter;
	}

	public void setMcqWriter(McqBaseWriter mcqWriter) {
		this.mcqWriter = mcqWriter;
	}

	public void setAddSubscribeWithAttention(boolean addSubscribeWithAttention) {
		this.addSubscribeWithAttention = addSubscribeWithAttention;
	}

	public void setNodeQuotaService(NodeQuotaService nodeQuotaService) {
		this.nodeQuotaService = nodeQuotaService;
	}
	public void setAuthService(AuthService authService) {
		this.authService = authService;
	}

	public void setAddAttitionUrl(String addAttitionUrl) {
		this.addAttitionUrl = addAttitionUrl;
	}	
}
