package cn.vika.memcached;

/**
 * Stand-in for the memcached driver's value with its cas id, as gets returns it and cas takes it.
 */
public class CasValue<T> {

    private final long cas;
    private final T value;

    public CasValue(long cas, T value) {
        this.cas = cas;
        this.value = value;
    }

    public long getCas() {
        return cas;
    }

    public T getValue() {
        return value;
    }
}
