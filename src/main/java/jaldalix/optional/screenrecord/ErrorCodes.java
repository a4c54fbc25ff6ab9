package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;

/**
 * Codes are BASE_CODE plus a small offset, e.g. PREPARE_FAILED = 130005.
 */
public class ErrorCodes {

	public static final int BASE_CODE = 130000;

	public static final int ERROR_130001 = BASE_CODE + 1;
	public static final int ENCODE_STARTED = BASE_CODE + 2;
	public static final int ERROR_130003 = BASE_CODE + 3;
	public static final int ERROR_130004 = BASE_CODE + 4;
	public static final int PREPARE_FAILED = BASE_CODE + 5;
	public static final int ERROR_130006 = BASE_CODE + 6;
	public static final int ERROR_130007 = BASE_CODE + 7;
	public static final int ERROR_130008 = BASE_CODE + 8;
	public static final int CODEC_ERROR = BASE_CODE + 9;
	public static final int ERROR_130010 = BASE_CODE + 10;

	/**
	 * These equal ERROR_130001, ENCODE_STARTED and ERROR_130003, so they cannot sit in the same
	 * switch.
	 */
	public static final int ERROR_130001_ALT = 130001;
	public static final int ERROR_130002_ALT = 130002;
	public static final int ERROR_130003_ALT = 130003;

	public static ChangeQuickRedirect changeQuickRedirect;

	/**
	 * Convert an error code to a code with the {@link #BASE_CODE} prefix.
	 *
	 * @param code The origin code, which without {@link #BASE_CODE} prefix.
	 * @return Error code with prefix.
	 */
	public static int toErrorCode(int code) {
		// 0 passes through unprefixed.
		if (code == 0) {
			return 0;
		}

		// Values of 100000 or more count as already prefixed: 5 becomes 130005, and 130005 stays
		// as it is. Negative codes still get BASE_CODE added.
		if (code >= 100000) {
			return code; // already prefixed.
		}

		return code + BASE_CODE;
	}
}
