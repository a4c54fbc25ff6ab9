/*
 * Tracks the result of one recording against the RecordConfig that started it, with separate video
 * and audio results that package code fills in through package-private fields. isSuccess and
 * getMainFilePath use the config's mode to choose which track counts. isOver uses the videoDone
 * and hasAudio flags to decide which tracks must have ended before the outcome is complete.
 * AudioResult holds the audio track's success flag, file path, code and finished flag.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.record.video.RecordResult;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

public class RecordOutcome {
    public static ChangeQuickRedirect changeQuickRedirect;
    RecordConfig config;
    boolean videoDone = false;
    RecordResult videoResult = null;
    boolean hasAudio = false;
    AudioResult audioResult = null;

    public RecordOutcome(RecordConfig config) {
        this.config = config;
    }

    public RecordConfig getConfig() {
        return this.config;
    }

    public boolean isSuccess() {
        PatchProxyResult proxy = PatchProxy.proxy(
                new Object[0], this, changeQuickRedirect, false, "9e99e45547cd00b20f46df1be3e92228");
        if (proxy != null) {
            return (Boolean) proxy.result;
        }
        // Video-first and video-only modes judge success by video alone, and audio-only by audio
        // alone; any other mode, including a null mode, needs both tracks to succeed.
        if (config.recordMode == RecordMode.VIDEO_FIRST
                || config.recordMode == RecordMode.VIDEO_ONLY) {
            return isVideoSuccess();
        } else if (config.recordMode == RecordMode.AUDIO_ONLY) {
            return isAudioSuccess();
        } else {
            return isVideoSuccess() && isAudioSuccess();
        }
    }

    public boolean isVideoSuccess() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "1048837178e2fdc0fb8eb4605918135d");
        if (proxy != null) {
            return (Boolean) proxy.result;
        }
        return videoResult != null && videoResult.isSuccess();
    }

    public boolean isAudioSuccess() {
        return audioResult != null && audioResult.success;
    }

    public String getMainFilePath() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "2e6ad46a0467dafee57a95e54c989aff");
        if (proxy != null) {
            return (String) proxy.result;
        }
        // Unlike isSuccess, any other mode, including a null mode, has no single main file and
        // returns null.
        if (config.recordMode == RecordMode.VIDEO_FIRST
                || config.recordMode == RecordMode.VIDEO_ONLY) {
            return getVideoFilePath();
        } else if (config.recordMode == RecordMode.AUDIO_ONLY) {
            return getAudioFilePath();
        }
        return null;
    }

    public String getVideoFilePath() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "dfa3b615cf6f37f3bdfb2c86986ce221");
        if (proxy != null) {
            return (String) proxy.result;
        }
        // Returns null until a video result has been stored.
        return videoResult != null ? videoResult.getMainFilePath() : null;
    }

    public String getAudioFilePath() {
        return audioResult != null ? audioResult.filePath : null;
    }

    boolean isOver() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "6da42d609283d315750276501bbad9ea");
        if (proxy != null) {
            return (Boolean) proxy.result;
        }
        // With only audio pending, audio must be finished; with only video, video must be over.
        // When both flags or neither are set, video must be over and an audio result must exist,
        // finished or not. For example, videoDone=false and hasAudio=false reaches the last
        // branch.
        if (!videoDone && hasAudio) {
            return audioResult != null && audioResult.isOver();
        } else if (videoDone && !hasAudio) {
            return videoResult != null && videoResult.isOver();
        } else {
            return videoResult != null && videoResult.isOver() && audioResult != null;
        }
    }

    public static class AudioResult {
        public static ChangeQuickRedirect changeQuickRedirect;
        boolean success;
        String filePath;
        /**
         * Starts at Integer.MIN_VALUE, and the constructor leaves it there until package code
         * assigns a code.
         */
        int code = Integer.MIN_VALUE;
        /**
         * Starts false and is not set by the constructor; isOver reports it as it stands.
         */
        boolean finished;

        public AudioResult(boolean success, String filePath) {
            this.success = success;
            this.filePath = filePath;
        }

        boolean isOver() {
            return finished;
        }
    }
}
