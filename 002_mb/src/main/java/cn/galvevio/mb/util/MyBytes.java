/*
 * Converts one or more long values into 8-byte arrays, either most significant byte first or least
 * significant byte first. getInstance lazily creates one shared object, which the static
 * converters do not need.
 */
package cn.galvevio.mb.util;

public class MyBytes
{
    private static MyBytes mb = null;
    
    public static MyBytes getInstance()
    {
        if (null != mb) return mb;
        mb = new MyBytes();
        return mb;
    }
    
    private MyBytes()
    {
    }
    
    private void checkEndian()
    {
    	//No usage
    }
    
    /**
     * long转成byte[]，高位在前
     */
    public static byte[] toBytes(long val)
    {
        byte[] b = new byte[8];
        // Fills indexes 7 down to 1 with the low byte, shifting 8 bits each time, and puts the
        // last remaining byte at index 0: 0x0102L gives {0,0,0,0,0,0,1,2}.
        for (int i = 7; i > 0; i--)
        {
            b[i] = (byte) val;
            val >>>= 8;
        }
        b[0] = (byte) val;
        return b;
    }
    
    /**
     * 多个long转换成byte[]，高位在前，低位在后
     */
    public static byte[] toBytesBigEndian(long ... vals)
    {
        if (null == vals) return new byte[0];
        
        // Each value takes its own 8-byte slot at offset 8*j; a null array yields an empty array.
        byte[] b = new byte[8 * vals.length];
        for (int j = 0; j < vals.length; j++)
        {
            long val = vals[j];
            int offset = 8 * j;
            for (int i = 7 + offset; i > offset; i--)
            {
                b[i] = (byte) val;
                val >>>= 8;
            }
            b[offset] = (byte) val;
        }
        
        return b;
    }

    /**
     * 多个long类型参数转换成byte[]，低位在前，高位在后
     */
    public static byte[] toBytesLittleEndian(long ... vals) 
    {
        if (null == vals) return new byte[0];
        
        byte[] b = new byte[8 * vals.length];
        for (int j = 0; j < vals.length; j++)
        {
            long val = vals[j];
            int offset = 8 * j;
            // The lowest byte goes first within each slot: 0x0102L becomes {2,1,0,0,0,0,0,0}.
            for (int i = offset; i < offset + 7; i++)
            {
                b[i] = (byte) val;
                val >>>= 8;
            }
            b[offset + 7] = (byte) val;
        }
        
        return b;
    }

}
