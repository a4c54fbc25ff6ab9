package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;

/**
 * Selects which streams a recording encodes.
 */
public enum RecordMode {
	/**
	 * Only video be encoded.
	 */
	VIDEO_ONLY,
	/**
	 * Only audio be encoded.
	 */
	AUDIO_ONLY,
	VIDEO_FIRST;

	public static ChangeQuickRedirect changeQuickRedirect;
}
