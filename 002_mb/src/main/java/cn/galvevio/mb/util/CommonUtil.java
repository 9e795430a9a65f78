package cn.galvevio.mb.util;

public class CommonUtil {

    /**
     * Length in characters, so a character outside the BMP counts once, not twice as in
     * String.length(). Null counts as 0.
     */
    public static int msgLength(String msg) {
        return msg == null ? 0 : msg.codePointCount(0, msg.length());
    }
}
