package com.weibo.api.auth;

/**
 * Stand-in for the platform's unchecked auth failure.
 */
public class AuthException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final AuthExcepFactor factor;

    public AuthException(AuthExcepFactor factor, String message) {
        super(message);
        this.factor = factor;
    }

    public AuthExcepFactor getFactor() {
        return factor;
    }
}
