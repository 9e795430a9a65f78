package com.weibo.api.auth;

import java.io.Serializable;

/**
 * Stand-in for the platform's result of authenticating a request: the uid, the client ip and the
 * app it came through.
 */
public class AuthResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long uid;
    private final String ip;
    private final MblogAuth mblogAuth;

    public AuthResponse(long uid, String ip, MblogAuth mblogAuth) {
        this.uid = uid;
        this.ip = ip;
        this.mblogAuth = mblogAuth;
    }

    public long getUid() {
        return uid;
    }

    public String getIp() {
        return ip;
    }

    public MblogAuth getMblogAuth() {
        return mblogAuth;
    }

    /**
     * The app of the request.
     */
    public static class MblogAuth implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int app_id;
        private final String app_key;

        public MblogAuth(int app_id, String app_key) {
            this.app_id = app_id;
            this.app_key = app_key;
        }

        public int getApp_id() {
            return app_id;
        }

        public String getApp_key() {
            return app_key;
        }
    }
}
