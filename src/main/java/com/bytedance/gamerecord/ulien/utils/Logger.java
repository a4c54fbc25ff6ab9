/*
 * Routes log calls to Android's Log or to ILogger sinks registered at runtime. setLogger and
 * removeLogger change the shared static sLogger under the class lock. The first sink is stored
 * directly, and a second one turns sLogger into a FanOutLogger that holds both. Each level method
 * reads sLogger once and calls it, or calls Log when no sink is set. The short names such as d
 * prefix the tag through withTag, while the Raw variants pass it unchanged. stackTraceOf formats a
 * throwable for messages and caps its length.
 */
package com.bytedance.gamerecord.ulien.utils;

import android.util.Log;

import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.CallbackList;

public final class Logger {
    public static final boolean DEBUG = false;
    public static final String TAG = "GameREC";
    /**
     * Only isDebug and setDebug use this field; the log methods in this class do not consult it.
     */
    private static boolean sDebug;
    /**
     * Holds null, a single sink, or a FanOutLogger once two or more sinks were added. It is
     * written only under the Logger.class lock but read without it by the log methods.
     */
    private static ILogger sLogger;

    public static boolean isDebug() {
        return sDebug;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public interface ILogger {
        int v(String tag, String msg);

        int d(String tag, String msg);

        int i(String tag, String msg);

        int w(String tag, String msg);

        int e(String tag, String msg);

        int e(String tag, String msg, Throwable tr);
    }

    public static void setLogger(ILogger logger) {
        // The argument goes through wrapperContextForParams before it is stored, and removeLogger
        // applies the same call before comparing.
        logger = (ILogger) ZeusTransformUtils.wrapperContextForParams(logger, ILogger.class,
                "jaldalix.plugin.screenrecord");
        synchronized (Logger.class) {
            // The first sink is stored directly, with no fan-out around it.
            if (sLogger == null) {
                sLogger = logger;
            } else {
                // On the second sink, the existing single sink is moved into a new FanOutLogger
                // before the new one is added. Later additions skip this step and go straight to
                // the existing fan-out.
                if (!ZeusTransformUtils.instanceOf(sLogger, FanOutLogger.class)) {
                    FanOutLogger fanOut = new FanOutLogger();
                    fanOut.add(sLogger);
                    sLogger = fanOut;
                }
                FanOutLogger fanOut = (FanOutLogger) ZeusTransformUtils.preCheckCast(sLogger, Logger.FanOutLogger.class, "jaldalix.plugin.screenrecord");
                fanOut.add(logger);
            }
        }
    }

    public static void removeLogger(ILogger logger) {
        logger = (ILogger) ZeusTransformUtils.wrapperContextForParams(logger, ILogger.class,
                "jaldalix.plugin.screenrecord");
        synchronized (Logger.class) {
            // Removing the sole sink brings back the Log path. Removing from a fan-out leaves
            // sLogger pointing at the fan-out even when it becomes empty, so calls keep going to
            // it rather than to Log. A logger that matches neither case is ignored.
            if (sLogger == logger) {
                sLogger = null;
            } else if (ZeusTransformUtils.instanceOf(sLogger, FanOutLogger.class)) {
                FanOutLogger fanOut = (FanOutLogger) ZeusTransformUtils.preCheckCast(sLogger, Logger.FanOutLogger.class, "jaldalix.plugin.screenrecord");
                fanOut.remove(logger);
            }
        }
    }

    public static int verboseRaw(String tag, String msg) {
        // Reading the field once into a local makes the null check and the call use the same
        // reference, even if another thread changes sLogger in between.
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.v(tag, msg);
        }
        return Log.v(tag, msg);
    }

    /**
     * Same as verboseRaw, but the tag is prefixed: tag "Cam" is logged as "GameREC[Cam]".
     */
    public static int v(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.v(withTag(tag), msg);
        }
        return Log.v(withTag(tag), msg);
    }

    public static int debugRaw(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.d(tag, msg);
        }
        return Log.d(tag, msg);
    }

    public static int d(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.d(withTag(tag), msg);
        }
        return Log.d(withTag(tag), msg);
    }

    public static int infoRaw(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.i(tag, msg);
        }
        return Log.i(tag, msg);
    }

    public static int i(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.i(withTag(tag), msg);
        }
        return Log.i(withTag(tag), msg);
    }

    public static int warnRaw(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.w(tag, msg);
        }
        return Log.w(tag, msg);
    }

    public static int w(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.w(withTag(tag), msg);
        }
        return Log.w(withTag(tag), msg);
    }

    public static int errorRaw(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.e(tag, msg);
        }
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.e(withTag(tag), msg);
        }
        return Log.e(withTag(tag), msg);
    }

    public static int errorRaw(String tag, String msg, Throwable tr) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.e(tag, msg, tr);
        }
        return Log.e(tag, msg, tr);
    }

    /**
     * The Throwable is passed on unchanged to the sink or to Log; only the tag is prefixed.
     */
    public static int e(String tag, String msg, Throwable tr) {
        ILogger logger = sLogger;
        if (logger != null) {
            return logger.e(withTag(tag), msg, tr);
        }
        return Log.e(withTag(tag), msg, tr);
    }

    /**
     * Returns "" for null. Otherwise it returns Log's stack trace string cut to its first 2048
     * characters, so a 5000-character trace gives 2048 characters and a 300-character one is
     * returned whole.
     */
    public static String stackTraceOf(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(Log.getStackTraceString(throwable));
        if (builder.length() < 2048) {
            return builder.toString();
        }
        return builder.substring(0, 2048);
    }

    public static String withTag(String tag) {
        // TAG fills the first %s and the caller's tag goes in brackets after it.
        return String.format("%s[%s]", TAG, tag);
    }

    // Forwards every call to each registered logger.
    public static class FanOutLogger extends CallbackList<ILogger> implements ILogger {
        /**
         * The constructor is not public, so only code in this package, such as setLogger, creates
         * one.
         */
        FanOutLogger() {
        }

        /**
         * Returns 0 whatever the sinks return; each sink is passed through wrapperContextForParams
         * again before its call, and its own return value is dropped.
         */
        @Override
        public int v(String tag, String msg) {
            dispatch(logger -> {
                Logger.ILogger hookedLogger = (Logger.ILogger) ZeusTransformUtils.wrapperContextForParams(logger, Logger.ILogger.class, "jaldalix.plugin.screenrecord");
                hookedLogger.v(tag, msg);
            });
            return 0;
        }

        @Override
        public int d(String tag, String msg) {
            dispatch(logger -> {
                Logger.ILogger hookedLogger = (Logger.ILogger) ZeusTransformUtils.wrapperContextForParams(logger, Logger.ILogger.class, "jaldalix.plugin.screenrecord");
                hookedLogger.d(tag, msg);
            });
            return 0;
        }

        @Override
        public int i(String tag, String msg) {
            dispatch(logger -> {
                Logger.ILogger hookedLogger = (Logger.ILogger) ZeusTransformUtils.wrapperContextForParams(logger, Logger.ILogger.class, "jaldalix.plugin.screenrecord");
                hookedLogger.i(tag, msg);
            });
            return 0;
        }

        @Override
        public int w(String tag, String msg) {
            dispatch(logger -> {
                Logger.ILogger hookedLogger = (Logger.ILogger) ZeusTransformUtils.wrapperContextForParams(logger, Logger.ILogger.class, "jaldalix.plugin.screenrecord");
                hookedLogger.w(tag, msg);
            });
            return 0;
        }

        @Override
        public int e(String tag, String msg) {
            dispatch(logger -> {
                Logger.ILogger hookedLogger = (Logger.ILogger) ZeusTransformUtils.wrapperContextForParams(logger, Logger.ILogger.class, "jaldalix.plugin.screenrecord");
                hookedLogger.e(tag, msg);
            });
            return 0;
        }

        /**
         * The same Throwable instance is handed to every sink.
         */
        @Override
        public int e(String tag, String msg, Throwable tr) {
            dispatch(logger -> {
                Logger.ILogger hookedLogger = (Logger.ILogger) ZeusTransformUtils.wrapperContextForParams(logger, Logger.ILogger.class, "jaldalix.plugin.screenrecord");
                hookedLogger.e(tag, msg, tr);
            });
            return 0;
        }
    }
}
