/*
 * Treats the muxer as ready once any video track exists: isReady scans the inherited tracks for
 * the first non-null entry whose type equals VIDEO_TYPE and stores it for getVideoTrack.
 */
package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

public class VideoTrackSource extends MediaMuxerWrapper {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Null until isReady finds a video track; a later isReady call that finds none does not clear
     * it.
     */
    protected MediaMuxerWrapper.MediaTrackInfo selectedTrack = null;

    public VideoTrackSource(String filePath) {
        super(filePath);
    }

    @Override
    public boolean isReady() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "9b829128d13b2c8c9320c45fc562d76a");
        if (result != null) {
            return (Boolean) result.result;
        }
        for (MediaMuxerWrapper.MediaTrackInfo trackInfo : this.tracks) {
            if (trackInfo != null && trackInfo.getType().equals(MediaMuxerWrapper.VIDEO_TYPE)) {
                this.selectedTrack = trackInfo;
                return true;
            }
        }
        return false;
    }

    public MediaMuxerWrapper.MediaTrackInfo getVideoTrack() {
        return this.selectedTrack;
    }
}
