/*
 * Groups integer codes for results, recording states, audio sources, quality levels and lifecycle
 * or error events, plus one helper that shifts raw error codes into an offset range. The values
 * are plain ints with no wrapping type, so callers compare them directly.
 */
package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;

public class AudioConstants {

    public static ChangeQuickRedirect changeQuickRedirect;

    public static final int RESULT_CODE_OK = 0;
    public static final int ERROR_START_FAILED = 10;
    public static final int ERROR_STOP_FAILED = 11;
    public static final int ERROR_WRITE_FAILED = 12;

    public static final int STATE_START = 0;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_STOP = 5;

    public static final int SOURCE_MIC = 1;
    public static final int SOURCE_SYSTEM = 2;
    public static final int SOURCE_MIXED = 3;

    public static final int QUALITY_LOW = 1;
    public static final int QUALITY_MEDIUM = 2;
    public static final int QUALITY_HIGH = 3;

    public static final int LEVEL_HIGH = 5;

    public static final int LEVEL_ULTRA = 6;

    public static final int CODE_INIT = 100;

    public static final int CODE_START = 101;

    public static final int CODE_STOP = 102;

    public static final int CODE_PAUSE = 103;

    public static final int CODE_RESUME = 104;

    public static final int CODE_DATA = 105;

    public static final int CODE_CONFIG = 106;

    public static final int CODE_PERMISSION = 107;

    public static final int CODE_CANCEL = 108;

    public static final int CODE_ENCODER_ERROR = 301;

    public static final int CODE_FILE_ERROR = 312;

    public static final int CODE_DISK_FULL = 313;

    public static final int CODE_UNKNOWN = 1000;

    public static final int CODE_TIMEOUT = 1001;
    /**
     * 偏移量
     */
    public static final int CODE_OFFSET = 110000;

    /**
     * 为错误码加上 {@link #CODE_OFFSET} 偏移量，0 和不小于 100000 的错误码原样返回
     *
     * @param code 错误码
     * @return 返回转换后的错误码
     */
    public static int toErrorCode(int code) {
        if (code == 0) {
            return 0;
        }

        // Codes at or above 100000 count as already shifted; because CODE_OFFSET is larger than
        // that bound, a converted code is never shifted a second time.
        if (code >= 100000) {
            return code;
        }

        // Example: CODE_FILE_ERROR 312 becomes 110312, and passing 110312 back in returns it
        // unchanged; a negative code such as -5 becomes 109995.
        return code + CODE_OFFSET;
    }
}
