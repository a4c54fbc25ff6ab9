/*
 * Tracks the first and latest captured video frame timestamps so callers can read elapsed capture
 * time; reset zeroes both so the next timestamp starts a new span.
 */
package com.bytedance.ttgame.record.video;

public class CaptureGlobalManager {

    static volatile long firstFramePTS;
    static volatile long lastFramePTS;

    public static void recordLastVideoCapturedFramePTS(long pts) {
        // A first value of zero or less counts as unset, so e.g. recording 1000 then 4000 makes
        // the getter return 3000.
        if (firstFramePTS <= 0) {
            firstFramePTS = pts;
        }
        lastFramePTS = pts;
    }

    public static long getLastVideoCapturedFramePTS() {
        return lastFramePTS - firstFramePTS;
    }

    static void reset() {
        firstFramePTS = 0;
        lastFramePTS = 0;
    }
}
