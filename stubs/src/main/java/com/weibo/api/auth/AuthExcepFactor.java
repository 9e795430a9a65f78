package com.weibo.api.auth;

/**
 * Stand-in for the platform's auth error kinds.
 */
public class AuthExcepFactor {

    public static final AuthExcepFactor E_USER_AUTHFAIL = new AuthExcepFactor(21301, "auth faild");

    private final int errorCode;
    private final String errorMsg;

    protected AuthExcepFactor(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return errorCode + "\t" + errorMsg;
    }
}
