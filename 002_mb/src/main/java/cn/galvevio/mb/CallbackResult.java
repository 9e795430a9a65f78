/*
 * Combines values fed one at a time to reduce; result returns the combined value.
 */
package cn.galvevio.mb;

public interface CallbackResult {

    public void reduce(Object value);
    public Object result();
    
}
