/*
 * Reads request parameters given as strings. A blank value is replaced by the default, and
 * MbException with E_REQUEST is thrown when a required value is blank or when a value cannot be
 * parsed or is out of range.
 */
package cn.galvevio.mb.util;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.exception.MbException;

import org.apache.commons.lang.StringUtils;

public class ParamCheckUtil
{

    public static String getStringAndCheck(boolean isNeed, String value, String defaultValue)
    {
        // Blank covers null, empty and whitespace-only text; a non-blank value is returned
        // untrimmed.
        boolean isEmpty = StringUtils.isBlank(value);
        if (isNeed && isEmpty)
            throw new MbException(ExcepFactor.E_REQUEST);
        if (isEmpty)
            return defaultValue;
        return value;
    }

    public static int getIntAndCheck(boolean isNeed, Integer defaultValue, String value, Integer min, Integer max)
    {
        // When the value is blank and not required, defaultValue is unboxed to int, so it must be
        // non-null in that case.
        boolean isEmpty = StringUtils.isBlank(value);
        if (isNeed && isEmpty)
            throw new MbException(ExcepFactor.E_REQUEST);
        if (isEmpty)
            return defaultValue;
        try {
            // parseInt does not trim, so " 5" passes the blank check but fails parsing, and is
            // logged and rejected.
            int intValue = Integer.parseInt(value);
            if (min != null && max != null) {
                // Both bounds are exclusive: min 0 and max 10 accept 1 to 9 and reject 0 and 10. A
                // null bound is not checked.
                if (intValue <= min || intValue >= max) {
                    throw new MbException(ExcepFactor.E_REQUEST);
                }
            } else if (min != null) {
                if (intValue <= min) {
                    throw new MbException(ExcepFactor.E_REQUEST);
                }
            } else if (max != null) {
                if (intValue >= max) {
                    throw new MbException(ExcepFactor.E_REQUEST);
                }
            }
            return intValue;
        } catch (NumberFormatException e) {
            ApiLogger.error("parse int fail : " + value, e);
            throw new MbException(ExcepFactor.E_REQUEST);
        }
    }

    public static long getLongAndCheck(boolean isNeed, Long defaultValue, String value, Long min, Long max)
    {
        // Same rules as getIntAndCheck with long values; defaultValue must be non-null when a
        // blank optional value is read.
        boolean isEmpty = StringUtils.isBlank(value);
        if (isNeed && isEmpty)
            throw new MbException(ExcepFactor.E_REQUEST);
        if (isEmpty)
            return defaultValue;
        try {
            long longValue = Long.parseLong(value);
            if (min != null && max != null) {
                if (longValue <= min || longValue >= max) {
                    throw new MbException(ExcepFactor.E_REQUEST);
                }
            } else if (min != null) {
                if (longValue <= min) {
                    throw new MbException(ExcepFactor.E_REQUEST);
                }
            } else if (max != null) {
                if (longValue >= max) {
                    throw new MbException(ExcepFactor.E_REQUEST);
                }
            }
            return longValue;
        } catch (NumberFormatException e) {
            ApiLogger.error("parse long fail : " + value, e);
            throw new MbException(ExcepFactor.E_REQUEST);
        }
    }
}
