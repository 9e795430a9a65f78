package com.weibo.api.tauth2.utils;

import java.util.Base64;

/**
 * Stand-in for the platform's TAuth2 helpers, on the JDK's Base64.
 */
public class TAuth2Utils {

    public static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
