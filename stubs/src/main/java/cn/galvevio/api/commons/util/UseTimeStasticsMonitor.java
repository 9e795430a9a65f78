package cn.galvevio.api.commons.util;

/**
 * Stand-in for the platform's timing statistics monitor: only its pause switch.
 */
public class UseTimeStasticsMonitor {

    private static volatile boolean pause = false;

    public static void setPause(boolean pause) {
        UseTimeStasticsMonitor.pause = pause;
    }

    public static String getStatus() {
        return pause ? "paused" : "running";
    }
}
