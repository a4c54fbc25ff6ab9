/*
 * A logging front end that prefixes every message with a fixed tag and a caller sub-tag and
 * filters by a global level before forwarding to Logger. It also holds a debug flag and three
 * feature switches that read as enabled only while debug is on. State is kept in plain static
 * fields, and logging methods first ask PatchProxy, skipping output if it returns non-null.
 */
package com.bytedance.ttgame.record.video.utils;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

public final class UlienLog {
    public static final boolean DEBUG = false;

    private static final String TAG = "GameREC_Video";
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * A message prints when logLevel is at or below its level's value. LOG_LEVEL_NO_OUTPUT, at
     * Integer.MAX_VALUE, silences v, d, i and w but not e, which ignores the level.
     */
    public static final int LOG_LEVEL_VERBOSE = 0;
    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_NO_OUTPUT = Integer.MAX_VALUE;

    /**
     * With the default WARN, only w and e produce output.
     */
    private static int logLevel = LOG_LEVEL_WARN;
    /**
     * Gates d and the three switch getters; v, i, w and e ignore it.
     */
    private static boolean sDebug = false;

    // 以下开关仅在调试模式下生效
    private static boolean flashBlockEnabled = false;
    private static boolean encodeAudioAsPcm = false;
    private static boolean dumpVideoFrame = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setFlashBlockSwitch(boolean enabled) {
        flashBlockEnabled = enabled;
    }

    public static void setEncodeAudioAsPCM(boolean enabled) {
        encodeAudioAsPcm = enabled;
    }

    public static void setDumpVideoFame(boolean enabled) {
        dumpVideoFrame = enabled;
    }

    /**
     * Each switch getter returns true only when both the debug flag and that switch are on.
     * Turning debug off therefore disables all three without clearing them.
     */
    public static boolean showFlashBlock() {
        return sDebug && flashBlockEnabled;
    }

    public static boolean isEncodeAudioAsPCM() {
        return sDebug && encodeAudioAsPcm;
    }

    public static boolean isDumpVideoFame() {
        return sDebug && dumpVideoFrame;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void v(String subTag, String msg) {
        if (PatchProxy.proxy(new Object[]{subTag, msg}, null, changeQuickRedirect, true,
                "ca0427e4242f9b9b268bc36fed15bbf7") != null) {
            return;
        }
        if (logLevel <= LOG_LEVEL_VERBOSE) {
            Logger.verboseRaw(formatTag(subTag), msg);
        }
    }

    public static void d(String subTag, String msg) {
        if (PatchProxy.proxy(new Object[]{subTag, msg}, null, changeQuickRedirect, true,
                "d36dfd0ff3048b855759641c215d76b8") != null) {
            return;
        }
        // Debug output needs both the debug flag and a level of VERBOSE or DEBUG.
        if (sDebug && logLevel <= LOG_LEVEL_DEBUG) {
            Logger.debugRaw(formatTag(subTag), msg);
        }
    }

    public static void i(String subTag, String msg) {
        if (PatchProxy.proxy(new Object[]{subTag, msg}, null, changeQuickRedirect, true,
                "e10412ffc653caba90b78174c8885953") != null) {
            return;
        }
        if (logLevel <= LOG_LEVEL_INFO) {
            Logger.infoRaw(formatTag(subTag), msg);
        }
    }

    public static void w(String subTag, String msg) {
        if (PatchProxy.proxy(new Object[]{subTag, msg}, null, changeQuickRedirect, true,
                "f259802d021b4703a980e9fd3f930383") != null) {
            return;
        }
        if (logLevel <= LOG_LEVEL_WARN) {
            Logger.warnRaw(formatTag(subTag), msg);
        }
    }

    public static void e(String subTag, String msg) {
        if (PatchProxy.proxy(new Object[]{subTag, msg}, null, changeQuickRedirect, true,
                "1374a04744b0ecdca05b0478a3f90fe7") != null) {
            return;
        }
        // Errors are always forwarded, whatever the level or debug flag.
        Logger.errorRaw(formatTag(subTag), msg);
    }

    public static void e(String subTag, String msg, Throwable th) {
        if (PatchProxy.proxy(new Object[]{subTag, msg, th}, null, changeQuickRedirect, true,
                "7c330fd1cb1ac95582cb678997eb4400") != null) {
            return;
        }
        Logger.errorRaw(formatTag(subTag), msg, th);
    }

    private static String formatTag(String subTag) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{subTag}, null, changeQuickRedirect, true,
                "2d6dab2f18b941df21bfc19fcdfdc058");
        if (result != null) {
            return (String) result.result;
        }
        // Example: subTag "LooperThread" becomes "GameREC_Video[LooperThread]".
        return String.format("%s[%s]", TAG, subTag);
    }
}
