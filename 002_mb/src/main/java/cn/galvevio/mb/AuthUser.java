/*
 * Carries a caller's auth data: an optional AuthResponse plus uid, ip, appid and appkey set
 * locally. getUid and getIp prefer the local value, then the response, then a fixed default when
 * no response is set. getAppid and getAppkey read the response's mblog auth instead.
 */
package cn.galvevio.mb;

import com.weibo.api.auth.AuthResponse;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * 签权信息
 */
public class AuthUser implements Serializable {

    private static final long serialVersionUID = 7121184081415931983L;
    private AuthResponse authResponse;
    // 设置后优先于authResponse中的值
    private String ip;
    /**
     * -1 means unset, so setUid with any value of 0 or more makes getUid return it instead of the
     * response uid.
     */
    private long uid = -1;
    private int appid;
    private String appkey;

    public static final int APP_MODE = 1;// appmode
    public static final int EDIT_MODE = 2;

    public AuthUser() {}

    public AuthUser(AuthResponse authResponse) {
        this.authResponse = authResponse;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * Returns the value given to setAppkey, whereas getAppkey below reads it from the response.
     */
    public String getAppKey() {
        return appkey;
    }

    public long getUid() {
        if (uid >= 0) {
            return uid;
        }
        if (authResponse == null) {
            // With no local uid and no response the result is 0; for example, new
            // AuthUser().getUid() gives 0.
            return 0;
        }
        return authResponse.getUid();
    }

    public String getIp() {
        // A null, empty or whitespace-only ip counts as unset and falls through to the response,
        // or to "0" without one.
        if (!StringUtils.isBlank(ip)) {
            return ip;
        }
        if (authResponse == null) {
            return "0";
        }
        return authResponse.getIp();
    }

    public int getAppid() {
        if (authResponse == null) {
            return 0;
        }
        return authResponse.getMblogAuth().getApp_id();
    }

    public String getAppkey() {
        if (authResponse == null) {
            return "0";
        }
        return authResponse.getMblogAuth().getApp_key();
    }

    public AuthResponse getAuthResponse() {
        return authResponse;
    }

    public void setAuthResponse(AuthResponse authResponse) {
        this.authResponse = authResponse;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

}
