/*
 * Picks a bucket for any key by taking the CRC32 of its toString() bytes modulo mod.
 */
package cn.galvevio.mb.util;

import java.util.zip.CRC32;

public class Crc32HashStrategy<T> implements IHashStrategy<T> {

    @Override
    public int hash(T key, int mod) {
        if (mod == 1) {
            return 0;
        }
        CRC32 crc = new CRC32();
        crc.update(key.toString().getBytes());
        // The cast to int can give a negative value, and its remainder then lies in
        // -(mod-1)..mod-1. Math.abs folds it into 0..mod-1, so -3 with mod 4 becomes 3.
        return Math.abs((int) crc.getValue() % mod);
    }
}
