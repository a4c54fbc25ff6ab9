package jaldalix.optional.screenrecord;

import android.os.SystemClock;

import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

/**
 * Waits for both the video track and the audio track.
 *
 * <p>
 *     Once the video track is ready, the audio track is ignored if it is not ready
 *     within {@link #audioWaitTimeoutMs}.
 * </p>
 */
public class AVSyncMuxerWrapper extends VideoTrackSource {

	private static final String TAG = "AVSyncMuxerWrapper";
	public static ChangeQuickRedirect changeQuickRedirect;
	protected MediaMuxerWrapper.MediaTrackInfo audioTrack;
	/**
	 * Grace period in ms for audio after video first becomes ready.
	 */
	private long audioWaitTimeoutMs = 200;
	/**
	 * 0 means video has not been seen yet. This method never resets it, so the timeout always
	 * counts from the first sighting.
	 */
	private long lastVideoTimeMs = 0;

	public AVSyncMuxerWrapper(String filePath) {
		super(filePath);
	}

	@Override
	public boolean isReady() {
		PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
				"6025b0e1b561cbc0577c38ea573ea9fe");
		if (result != null) {
			return (Boolean) result.result;
		}
		// Ready when both tracks are present, or when only video is present and 200 ms have
		// passed. Example: video first seen at 1000, no audio yet; at 1200 this returns true and
		// audio is ignored.
		long now = SystemClock.elapsedRealtime();
		boolean isAvail = false;
		boolean isAudioAvail = false;
		for (MediaMuxerWrapper.MediaTrackInfo track : tracks) {
			if (track == null) {
				continue;
			}

			if (track.getType().equals(MediaMuxerWrapper.VIDEO_TYPE)) {
				isAvail = true;
				// If several video tracks exist, the last one in the list wins.
				selectedTrack = track;
				// remember when the video track first became ready
				if (lastVideoTimeMs == 0) {
					lastVideoTimeMs = now;
				}
			}

			if (track.getType().equals(MediaMuxerWrapper.AUDIO_TYPE)) {
				audioTrack = track;
				isAudioAvail = true;
			}
		}

		if (isAvail && !isAudioAvail && now - lastVideoTimeMs >= audioWaitTimeoutMs) {
			UlienLog.w(TAG, "Ignore audio track, because waiting timeout.");
			return true;
		}

		if (isAvail && isAudioAvail) {
			UlienLog.w(TAG, "video track and audio track ready");
		}

		return isAvail && isAudioAvail;
	}
}
