/*
 * Holds one process-wide flag that starts false and that any thread can read or flip atomically.
 */
package cn.galvevio.mb.util;

import java.util.concurrent.atomic.AtomicBoolean;

public class CellSwitchController {

    public static AtomicBoolean firstSend = new AtomicBoolean(false);
}
