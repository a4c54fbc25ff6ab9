/*
 * Key names and values for monitoring payloads, result codes, and static start and stop marks with
 * helpers that turn them into elapsed milliseconds. The three log factories put EVENT_TYPE with
 * one of the private type values on a new MonitorLog, and metricEvent creates a MonitorEvent by
 * name. The marks are plain static fields that callers set directly, and resetMarks returns them
 * to Long.MAX_VALUE.
 */
package jaldalix.optional.screenrecord;

import android.os.SystemClock;

public final class MonitorConstants {
    /**
     * Plain string keys and values; of these, only EVENT_TYPE and the three private type values
     * are used in this file.
     */
    public static final String PKG_NAME = "pkg_name";
    public static final String EVENT_NAME = "event_name";
    public static final String CATEGORY = "category";
    public static final String METRICS = "metrics";
    public static final String EXTRA = "extra";
    public static final String GAME_ENGINE = "game_engine";
    public static final String LIBS_NAME = "libs_name";
    public static final String GL_VERSION = "gl_version";
    public static final String GL_RENDERER = "gl_renderer";
    public static final String GL_VENDOR = "gl_vendor";
    public static final String GL_FINISH = "gl_finish";
    public static final String GL_SRGB = "gl_sRGB";
    public static final String EGL_CORE = "egl_core";
    public static final String EGL_CLIENT_VERSION = "egl_client_version";
    public static final String MEDIA_TYPE = "media_type";
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";
    public static final String CODEC_FORMAT = "codec_format";
    public static final String CODEC_NAME = "codec_name";
    public static final String ENCODE_TYPE = "encode_type";
    public static final String HARDWARE_ACCEL = "hardware_accel";
    public static final String ENCODE_QUALITY = "encode_quality";
    public static final String GAME_FPS = "game_fps";
    public static final String CAPTURE_FPS = "capture_fps";
    public static final String OLD_SIZE_WH = "old_size_wh";
    public static final String NEW_SIZE_WH = "new_size_wh";
    public static final String THREAD_NAME = "thread_name";
    public static final String COMMIT_INFO = "commit_info";
    /**
     * Private type values, reachable only through the factories below.
     */
    private static final String API_CALL = "api_call";
    private static final String CALL_BACK_API = "call_back_api";
    private static final String SDK_EVENT = "sdk_event";
    public static final String EVENT_TYPE = "event_type";
    public static final String API_PARAMS = "api_params";
    public static final String STATE = "state";
    public static final String RESULT = "result";
    public static final String CODE = "code";
    public static final String QUEUE_FRAME_COUNT = "queue_frame_count";
    public static final String DESC = "desc";
    public static final String DATA = "data";
    public static final String DURATION = "duration";
    public static final String START_COUNT = "start_count";
    public static final String ERROR = "error";
    public static final String FROM = "from";
    public static final String GAME_RENDERER = "game_renderer";
    public static final String HOOK_POINT = "hook_point";
    public static final String TIME_OUT = "time_out";
    public static final String CAPTURE_LISTENER_PREFIX = "capture_listener_";
    public static final String SINCE_START = "since_start";
    public static final String SINCE_STOP = "since_stop";
    public static final String SDK_VERSION_CODE = "sdk_version_code";
    public static final String SDK_VERSION_NAME = "sdk_version_name";
    public static final String REPORT_TAG = "report_tag";
    public static final String KEY_ERROR_STACK = "error_stack";
    public static final String KEY_MESSAGE = "message";
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_CANCELLED = -2;
    /**
     * Long.MAX_VALUE means no mark is set, and both helpers below handle that value.
     */
    public static long startMarkMs = Long.MAX_VALUE;
    public static long stopMarkMs = Long.MAX_VALUE;

    /**
     * These three factories differ only in the EVENT_TYPE value: API_CALL, CALL_BACK_API or
     * SDK_EVENT.
     */
    public static MonitorLog apiEvent(String name) {
        return MonitorLog.create(name).put(EVENT_TYPE, API_CALL);
    }

    public static MonitorLog callbackEvent(String name) {
        return MonitorLog.create(name).put(EVENT_TYPE, CALL_BACK_API);
    }

    public static MonitorLog sdkEvent(String name) {
        return MonitorLog.create(name).put(EVENT_TYPE, SDK_EVENT);
    }

    /**
     * Metric events get no EVENT_TYPE; they are plain MonitorEvent instances.
     */
    public static MonitorEvent metricEvent(String name) {
        return MonitorEvent.create(name);
    }

    public static void resetMarks() {
        startMarkMs = Long.MAX_VALUE;
        stopMarkMs = Long.MAX_VALUE;
    }

    public static long nowMs() {
        // Milliseconds since boot, including deep sleep; the marks have to come from this same
        // clock for the differences below to mean anything.
        return SystemClock.elapsedRealtime();
    }

    public static long sinceStartMs() {
        // Clamped at zero: a start mark of 2,000 with now at 5,000 gives 3,000. An unset mark
        // gives now minus Long.MAX_VALUE, a large negative number, so the result is 0, as it is
        // for a mark in the future.
        return Math.max(MonitorConstants.nowMs() - startMarkMs, 0L);
    }

    public static long sinceStopMs() {
        // Clamped at -1 instead of zero, so an unset stop mark reads as -1, while a stop at 8,000
        // with now at 9,500 gives 1,500.
        return Math.max(MonitorConstants.nowMs() - stopMarkMs, -1L);
    }
}
