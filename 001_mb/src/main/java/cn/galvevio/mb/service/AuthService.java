package cn.galvevio.mb.service;

import java.util.Map;

/**
 * The method returns nothing, so the headers map passed in must accept writes.
 */
public interface AuthService {

    /**
     * prepare api request header for AuthService
     *
     * @param tauth
     *            tauth of api request
     * @param headers
     *            headers to prepare
     */
    public void prepareTauthHeader(String tauth, Map<String, String> headers);

}
