/*
 * Sends audio log messages to an installed LogDelegate or, when none is set, to android.util.Log.
 * Each level has three methods: one that logs a bare message under the fixed TAG, one that builds
 * the tag from a source string with tagFor, and one that also passes a Throwable. Every method
 * returns the int result of whichever sink handled the message. The delegate and logLevel are
 * static, so they are shared by all callers in the process.
 */
package jaldalix.optional.screenrecord;

import android.util.Log;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

/**
 * Standalone Log for audio codecs.
 *
 */
@Deprecated
public class AudioLogger {
    /**
     * Passed to every PatchProxy.proxy call below; a non-null result is returned in place of the
     * method body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * The levels rise from VERBOSE at 0 to ERROR at 4, and NO_OUTPUT uses Integer.MAX_VALUE so it
     * sits above all of them.
     */
    public static final int LOG_LEVEL_VERBOSE = 0;
    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_NO_OUTPUT = Integer.MAX_VALUE;
    /**
     * Used as-is by the message-only methods; tagFor adds a bracketed source after the same text.
     */
    public static final String TAG = "GameREC_Audio[Java]";

    /**
     * The stored level starts at WARN.
     */
    private static int logLevel = LOG_LEVEL_WARN;

    /**
     * Any int is stored without range checking.
     */
    public static void setLogLevel(int logLevel) {
        AudioLogger.logLevel = logLevel;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Replaces any previous delegate for all callers, because the field is static.
     */
    public static void setDelegate(LogDelegate delegate) {
        if (PatchProxy.proxy(new Object[]{delegate}, null, changeQuickRedirect, true, "f4bcbf09e14f59171c308c0dd7b3e82c") != null) {
            return;
        }
        AudioLogger.delegate = (LogDelegate) ZeusTransformUtils.wrapperContextForParams(delegate, LogDelegate.class, "jaldalix.plugin.screenrecord");
    }

    /**
     * Passes a null Throwable to the delegate so that it receives the same three arguments as the
     * Throwable form.
     */
    public static int verboseMsg(String msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{msg}, null, changeQuickRedirect, true, "7e90b526b8f2aa1e3a09db06e938e4dd");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logVerbose(TAG, msg, null);
        }
        return Log.v(TAG, msg);
    }

    /**
     * For example, a tag of "Mic" is logged as "GameREC_Audio[Java][Mic]".
     */
    public static int v(String tag, String msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tag, msg}, null, changeQuickRedirect, true, "ec2c3c619719b81ab94d91d6b108008b");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logVerbose(tagFor(tag), msg, null);
        }
        return Log.v(tagFor(tag), msg);
    }

    /**
     * The Throwable goes to the delegate unchanged; without a delegate, Log.v prints it with the
     * message.
     */
    public static int verboseWithThrowable(String tag, String msg, Throwable tr) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tag, msg, tr}, null, changeQuickRedirect, true, "d6857ab804e7e9f6a1d53ce8b286eae1");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logVerbose(tagFor(tag), msg, tr);
        }
        return Log.v(tagFor(tag), msg, tr);
    }

    /**
     * Uses the fixed TAG without a source suffix, unlike d.
     */
    public static int debugMsg(String msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{msg}, null, changeQuickRedirect, true, "8b8aa91d6d4c26e28fea578632d8e558");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logDebug(TAG, msg, null);
        }
        return Log.d(TAG, msg);
    }

    /**
     * The delegate is read again on each call, so a delegate set later takes effect on the next
     * message.
     */
    public static int d(String tag, String msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tag, msg}, null, changeQuickRedirect, true, "ae805f4603a5dafb067297909439c60e");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logDebug(tagFor(tag), msg, null);
        }
        return Log.d(tagFor(tag), msg);
    }

    /**
     * Same routing as verboseWithThrowable, at debug level.
     */
    public static int debugWithThrowable(String tag, String msg, Throwable tr) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tag, msg, tr}, null, changeQuickRedirect, true, "34bfde39cf7985453afff2b1355a71f9");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logDebug(tagFor(tag), msg, tr);
        }
        return Log.d(tagFor(tag), msg, tr);
    }

    /**
     * Uses the fixed TAG and sends a null Throwable to the delegate.
     */
    public static int infoMsg(String msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{msg}, null, changeQuickRedirect, true, "dd223265b131d6a04f48df68d999af8e");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logInfo(TAG, msg, null);
        }
        return Log.i(TAG, msg);
    }

    /**
     * The tag is wrapped by tagFor on both the delegate path and the Log path, so both sinks see
     * the same tag.
     */
    public static int i(String tag, String msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tag, msg}, null, changeQuickRedirect, true, "f115cede4776bafef87e8f385919c4a5");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logInfo(tagFor(tag), msg, null);
        }
        return Log.i(tagFor(tag), msg);
    }

    /**
     * Routes to logInfo or Log.i together with the Throwable.
     */
    public static int infoWithThrowable(String tag, String msg, Throwable tr) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tag, msg, tr}, null, changeQuickRedirect, true, "39401dc37b9968830c633c75cce4e885");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logInfo(tagFor(tag), msg, tr);
        }
        return Log.i(tagFor(tag), msg, tr);
    }

    /**
     * Uses the fixed TAG; the delegate receives a null Throwable.
     */
    public static int warnMsg(String msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{msg}, null, changeQuickRedirect, true, "7c339daf1cc66fc630655095654693fb");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logWarn(TAG, msg, null);
        }
        return Log.w(TAG, msg);
    }

    /**
     * Routes to logWarn or Log.w under the tag built by tagFor.
     */
    public static int w(String tag, String msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tag, msg}, null, changeQuickRedirect, true, "8cc0ee780f084b6f7bf056035452637f");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logWarn(tagFor(tag), msg, null);
        }
        return Log.w(tagFor(tag), msg);
    }

    /**
     * Routes to logWarn or Log.w together with the Throwable.
     */
    public static int warnWithThrowable(String tag, String msg, Throwable tr) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tag, msg, tr}, null, changeQuickRedirect, true, "1cb796305ee3ccef2b82e9067246a326");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logWarn(tagFor(tag), msg, tr);
        }
        return Log.w(tagFor(tag), msg, tr);
    }

    /**
     * Uses the fixed TAG; the delegate receives a null Throwable.
     */
    public static int errorMsg(String msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{msg}, null, changeQuickRedirect, true, "e65f4310f1c650f565d0b54218e2c799");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logError(TAG, msg, null);
        }
        return Log.e(TAG, msg);
    }

    /**
     * Routes to logError or Log.e under the tag built by tagFor.
     */
    public static int e(String tag, String msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tag, msg}, null, changeQuickRedirect, true, "6ec3140c0846bda774911e91ddd9619d");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logError(tagFor(tag), msg, null);
        }
        return Log.e(tagFor(tag), msg);
    }

    /**
     * Routes to logError or Log.e together with the Throwable.
     */
    public static int errorWithThrowable(String tag, String msg, Throwable tr) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tag, msg, tr}, null, changeQuickRedirect, true, "4f98cf620577c141a952e2b9c52922f6");
        if (result != null) {
            return (Integer) result.result;
        }
        if (delegate != null) {
            return delegate.logError(tagFor(tag), msg, tr);
        }
        return Log.e(tagFor(tag), msg, tr);
    }

    /**
     * For example, a 3000-character trace is cut to its first 2048 characters, while a
     * 2047-character trace is returned whole.
     */
    public static String getStackTraceString(Throwable tr) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tr}, null, changeQuickRedirect, true, "71f1f7a3ca1745b10335f7549fc3a2bc");
        if (result != null) {
            return (String) result.result;
        }
        // A null Throwable yields an empty string rather than reaching Log.getStackTraceString.
        if (tr == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(Log.getStackTraceString(tr));
        // Keep at most 2048 characters of the stack trace.
        if (sb.length() < 2048) {
            return sb.toString();
        }
        return sb.substring(0, 2048);
    }

    /**
     * Null until setDelegate is called; while null, every method falls back to android.util.Log.
     */
    private static LogDelegate delegate;

    /**
     * String concatenation turns a null source into "[null]" instead of throwing.
     */
    private static String tagFor(String source) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{source}, null, changeQuickRedirect, true, "3ce1d94d0a972829764b26f0fde86f42");
        if (result != null) {
            return (String) result.result;
        }
        return "GameREC_Audio[Java][" + source + "]";
    }

    /**
     * Each method receives the full tag, the message and a Throwable that is null for the
     * non-Throwable forms, and its int return value is passed back to the logging caller.
     */
    public interface LogDelegate {
        int logVerbose(String tag, String msg, Throwable tr);
        int logDebug(String tag, String msg, Throwable tr);
        int logInfo(String tag, String msg, Throwable tr);
        int logWarn(String tag, String msg, Throwable tr);
        int logError(String tag, String msg, Throwable tr);
    }
}
