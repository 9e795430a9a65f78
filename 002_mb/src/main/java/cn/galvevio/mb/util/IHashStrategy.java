package cn.galvevio.mb.util;

/**
 * Maps a key to a bucket for a given modulus; FansFileWriter and DynamicPathGenerator use it to
 * pick cells and path segments.
 */
public interface IHashStrategy<T> {

    public int hash(T key, int mod);

}
