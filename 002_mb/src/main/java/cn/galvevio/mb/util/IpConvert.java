/*
 * Returns this host's address as text by resolving the local host name, falling back to loopback.
 */
package cn.galvevio.mb.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpConvert {

    /**
     * 本机IP；无法解析本机名时返回 127.0.0.1
     */
    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
