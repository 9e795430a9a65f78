package com.weibo.api.tauth2.utils;

import java.nio.charset.Charset;

/**
 * Stand-in for the platform's TAuth2 constants.
 */
public class TAuth2Constants {

    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
}
