/*
 * Builds lists from delimited strings: either plain strings, or one initialised VikaCacheClient
 * per entry, all with the same connection settings.
 */
package cn.galvevio.mb.util;

import cn.galvevio.api.commons.cache.driver.VikaCacheClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListFactory {

    public List<String> createStringList(String str, String delimiter) {

        // The delimiter is a regex and trailing empty entries are dropped. The returned list is
        // fixed-size and backed by the array, so add and remove throw.
        String[] hostArray = str.split(delimiter);

        return Arrays.asList(hostArray);

    }

    public List<VikaCacheClient> createVikaCacheClientList(String str, String delimiter,
                                                           int minSpareConnections,
                                                           int maxSpareConnections,
                                                           boolean compressEnable) {

        String[] hostArray = str.split(delimiter);
        List<VikaCacheClient> ret = new ArrayList<VikaCacheClient>(hostArray.length);

        // Each entry is passed unchanged to setServerPort. Each client's init runs before the next
        // client is built, so if one init throws, no list is returned.
        for (String host : hostArray) {
            VikaCacheClient vc = new VikaCacheClient();
            vc.setServerPort(host);
            vc.setMinSpareConnections(minSpareConnections);
            vc.setMaxSpareConnections(maxSpareConnections);
            vc.setCompressEnable(compressEnable);
            vc.init();
            ret.add(vc);
        }
        return ret;

    }
}
