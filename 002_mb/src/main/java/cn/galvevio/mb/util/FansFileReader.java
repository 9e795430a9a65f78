/*
 * Placeholder reader: construction and init do nothing, and readFansUid always returns -1.
 */
package cn.galvevio.mb.util;

public class FansFileReader {

    public void init() {
    }

    public Long readFansUid() {
        return -1L;
    }

    public FansFileReader(long uid) {
    }

}
