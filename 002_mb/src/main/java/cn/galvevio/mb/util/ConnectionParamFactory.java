/*
 * Builds one ConnectionParam per comma-separated host, and every entry shares the same port, url
 * and timeout.
 */
package cn.galvevio.mb.util;

import cn.galvevio.mb.ConnectionParam;

import java.util.ArrayList;
import java.util.List;

public class ConnectionParamFactory {

    public List<ConnectionParam> createConnectionParams(String hosts, int port, String url,
            int timeout) {

        // split treats the comma as a regex and does not trim, so "a, b" yields the host " b". An
        // empty string yields one entry with an empty host.
        String[] hostArray = hosts.split(",");
        List<ConnectionParam> rtn = new ArrayList<ConnectionParam>();
        for (String host : hostArray) {
            ConnectionParam param = new ConnectionParam();
            param.setHost(host);
            param.setUrl(url);
            param.setPort(port);
            param.setTimeout(timeout);
            rtn.add(param);
        }
        return rtn;
    }

}
