package com.weibo.api.tauth2.domain.en;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

/**
 * Stand-in for the platform's TAuth2 signature methods, on the JDK's Mac.
 */
public enum TAuth2SignatureMethod {

    HmacSHA1("HmacSHA1");

    private final String signatureName;

    TAuth2SignatureMethod(String signatureName) {
        this.signatureName = signatureName;
    }

    public String getSignatureName() {
        return signatureName;
    }

    /** A new Mac on each call, since a Mac is not thread-safe. */
    public Mac getMac() {
        try {
            return Mac.getInstance(signatureName);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
