/*
 * Keeps a TAuth2 token and secret in memory and uses them to sign an Authorization header for each
 * uid. The token and secret come from Redis hashes, which are refilled from an HTTP endpoint only
 * when the stored date is not today. init must run after the setters: it loads once, starts a
 * retry thread if nothing came back, and schedules reloads. Every Redis key is the prefix plus a
 * fixed name, and the hash field is the ips value taken from the URL. prepareTauthHeader reads the
 * pair under the same object lock that reloads write it under, then signs it with generate.
 */
package cn.galvevio.mb.service.impl;

import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.mb.service.AuthService;
import cn.galvevio.mb.util.RedisClient;
import cn.galvevio.mb.util.Util;

import com.weibo.api.auth.AuthExcepFactor;
import com.weibo.api.auth.AuthException;
import com.weibo.api.tauth2.domain.en.TAuth2SignatureMethod;
import com.weibo.api.tauth2.utils.TAuth2Constants;
import com.weibo.api.tauth2.utils.TAuth2Utils;

import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthServiceImpl implements AuthService {

	private static final Logger log = LoggerFactory.getLogger(AuthServiceImpl.class);

	private static final String KEY_TAUTH_TOKEN = "tauthtoken";
	private static final String KEY_TAUTH_TOKEN_SECRET = "tauthtoken_secret";
	private static final String KEY_TAUTH_TOKEN_DATE = "tauthtoken_date";
	
	/**
	 * Three core threads, though only the one periodic reload task is ever scheduled here.
	 */
	private ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(3);
	/**
	 * Prepended to every Redis key; the setter turns null into an empty prefix.
	 */
	private String tauthKeyPrefix = "";
	private String tauthToken;
	private String tauthTokenSecret;
	private String tauthTokenUrl;
	/**
	 * The field name used in all three hashes; stays "ALL" unless the URL carries an ips
	 * parameter.
	 */
	private String tauthTokenIps = "ALL";
	/**
	 * Seconds, used both as the delay before the first scheduled reload and as the gap between
	 * reloads.
	 */
	private int reloadTokenInterval = 43200; //默认12小时

	private ApacheHttpClient httpClient;
	private RedisClient redisClient;

	public void setHttpClient(ApacheHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public void setRedisClient(RedisClient redisClient) {
		this.redisClient = redisClient;
	}

	public void init() {
		// Without a URL nothing is loaded or scheduled, so the token stays null and
		// prepareTauthHeader never adds a header.
		if (tauthTokenUrl != null) {
			this.reloadTauthToken();
			// No token from the URL nor from Redis: a thread asks again.
			if (tauthToken == null || tauthTokenSecret == null) {
				//开个线程，每秒去拿，拿到了就停止。
				log.info("mbservice init get tauthtokenurl failed, start thread to get");
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Polls once a second until both values are set. A failed load and an
						// interrupt do not end the loop.
						while(tauthToken == null
								|| tauthTokenSecret == null) {
							reloadTauthToken();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				});
				thread.start();
			}
			
			// The first scheduled reload runs one interval after init, whether or not the first
			// load worked. A failed run is logged, and the later runs go on.
			timer.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					reloadTauthToken();
				}
			}, this.reloadTokenInterval, this.reloadTokenInterval, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * A failed load is logged and leaves the token and secret as they were.
	 */
	private void reloadTauthToken() {
		try {
			if ( log.isInfoEnabled() ) {
				log.info("reloadTauthToken begin ...");
			}
			// The date field holds the day of the last successful API fetch, compared as
			// yyyy-MM-dd text in the JVM's default time zone.
			String date = redisClient.hget(tauthKeyPrefix + KEY_TAUTH_TOKEN_DATE, tauthTokenIps);
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			// Once a fetch has stored today's date, later reloads that day skip the HTTP call and
			// only reread Redis.
			if (tauthTokenUrl != null
					&& !today.equals(date)) {
				refreshTauthTokenFromApi(today);
			}
		
			// Token and secret are always read back from Redis, even after a failed API call, so a
			// value stored earlier or by another instance stays in use. They change together, so that
			// a header never pairs a new token with an old secret.
			String token = redisClient.hget(tauthKeyPrefix + KEY_TAUTH_TOKEN, tauthTokenIps);
			String secret = redisClient.hget(tauthKeyPrefix + KEY_TAUTH_TOKEN_SECRET, tauthTokenIps);
			synchronized (this) {
				tauthToken = token;
				tauthTokenSecret = secret;
			}
			if ( log.isInfoEnabled() ) {
				log.info("reloadTauthToken end! token:" + tauthToken);
			}
		} catch (Exception e) {
			log.warn("reloadTauthToken error!", e);
		}
	}
	
	/**
	 * {"tauth_token":"<token>","tauth_token_secret":"<secret>"}
	 * @param today
	 */
	private void refreshTauthTokenFromApi(String today) {
		// Declared outside the try so the catch can log whatever response came back.
		String ret = null;
		String url = tauthTokenUrl;
		try {
			if ( log.isInfoEnabled() ) {
				log.info("refreshTauthTokenFromApi begin ...");
			}
			ret = httpClient.get(url);
			// One retry on a null or blank response; if the retry is null too, ret.trim() throws
			// and the catch logs it.
			if ( ret == null
					|| ret.trim().isEmpty() ) {
				ret = httpClient.get(url);
			}
			JsonWrapper json = new JsonWrapper(ret.trim());
			String token = json.get("tauth_token");
			String secret = json.get("tauth_token_secret");
			// Both fields must be present; otherwise nothing is written and the date stays old, so
			// the next reload tries the API again.
			if ( token == null
					|| secret == null ) {
				log.warn("refreshTauthTokenFromApi error! ret:" + ret + ", url:" + url);
			} else {
				redisClient.hset(tauthKeyPrefix + KEY_TAUTH_TOKEN, tauthTokenIps, token);
				redisClient.hset(tauthKeyPrefix + KEY_TAUTH_TOKEN_SECRET, tauthTokenIps, secret);
				// The date is written last, so if an earlier write fails the date is not advanced
				// and the next reload fetches again.
				redisClient.hset(tauthKeyPrefix + KEY_TAUTH_TOKEN_DATE, tauthTokenIps, today);//最后更新日期
				if ( log.isInfoEnabled() ) {
					log.info("refreshTauthTokenFromApi success! token:" + token);
				}
			}
		} catch (Exception e) {
			log.warn("refreshTauthTokenFromApi error! ret:" + ret + ", url:" + url, e);
		}
	}

	/**
	 * 生成TAuth2签名并设置Authorization头
	 * @param uid
	 * @param headers
	 */
	@Override
	public void prepareTauthHeader(String uid, Map<String, String> headers) {
		String token, secret;
		// Copies both fields under the lock so the header always uses a matching token and secret.
		synchronized (this) {
			token = tauthToken;
			secret = tauthTokenSecret;
		}
		if ( token == null
				|| secret == null ) {
			return ;
		}
		// The signed base string: uid "123" gives "uid=123", which is both the HMAC input and,
		// URL-encoded, the param value in the header.
		String param = "uid=" + uid;
		String sign = generate(param, secret, TAuth2SignatureMethod.HmacSHA1);
		// Produces TAuth2 token="…",param="…",sign="…", with each value URL-encoded.
		String auth = "TAuth2 token=\"" + Util.encodeUrl(token)
				+ "\",param=\"" + Util.encodeUrl(param)
				+ "\",sign=\"" + Util.encodeUrl(sign) + "\"";
		headers.put("Authorization", auth);
	}

	/**
	 * Computes an HMAC over the bytes of baseString, keyed with the bytes of the secret (both in
	 * TAuth2Constants.DEFAULT_CHARSET), and returns it Base64-encoded. A null method falls back to
	 * HmacSHA1, and a blank secret or base string throws AuthException before any MAC work.
	 */
	public static String generate(String baseString, String tauthTokenSecret, TAuth2SignatureMethod signatureMethod) {
		if (signatureMethod == null) {
			signatureMethod = TAuth2SignatureMethod.HmacSHA1;
		}
		if (StringUtils.isBlank(tauthTokenSecret) || StringUtils.isBlank(baseString)) {
			throw new AuthException(AuthExcepFactor.E_USER_AUTHFAIL, "The param of signature is null");
		}
		Mac mac = signatureMethod.getMac();
		SecretKey key = new SecretKeySpec(tauthTokenSecret.getBytes(TAuth2Constants.DEFAULT_CHARSET), signatureMethod.getSignatureName());
		try {
			mac.init(key);
		} catch (InvalidKeyException e) {
		    throw new AuthException(AuthExcepFactor.E_USER_AUTHFAIL, "Auth faild,invalid tauth signature");
		}
		mac.update(baseString.getBytes(TAuth2Constants.DEFAULT_CHARSET));
		return TAuth2Utils.encodeBase64(mac.doFinal());
	}

	public void setTauthTokenUrl(String tauthTokenUrl) {
		this.tauthTokenUrl = tauthTokenUrl;
		if (tauthTokenUrl != null) {
			// Takes the text after the first occurrence of "ips=" up to the next "&", or to the
			// end: "x?ips=abc&k=1" gives "abc", "x?ips=abc" gives "abc". A match at index 0 is
			// ignored.
			int pos1 = tauthTokenUrl.indexOf("ips=");
			if (pos1 > 0) {
				int pos2 = tauthTokenUrl.indexOf("&", pos1);
				if (pos2 > 0) {
					this.tauthTokenIps = tauthTokenUrl.substring(pos1 + "ips=".length(), pos2);
				} else {
					this.tauthTokenIps = tauthTokenUrl.substring(pos1 + "ips=".length());
				}
			}
		}
		log.info("setTauthTokenUrl url:" + this.tauthTokenUrl + ", tauthTokenIps:" + this.tauthTokenIps);
	}

	public void setReloadTokenInterval(int reloadTokenInterval) {
		this.reloadTokenInterval = reloadTokenInterval;
	}
	
	public void setTauthKeyPrefix(String tauthKeyPrefix) {
		this.tauthKeyPrefix = tauthKeyPrefix;
		// Keeps key building from producing a literal "null" prefix.
		if (this.tauthKeyPrefix == null) {
			this.tauthKeyPrefix = "";
		}
	}

}
