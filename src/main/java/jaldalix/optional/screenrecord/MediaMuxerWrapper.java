/*
 * Wrapper around an MP4 MediaMuxer: tracks are added before start, samples are written only while
 * it is started, and stop both stops and releases the muxer. A read-write lock lets sample writes
 * run together while start and stop take the lock exclusively. The atomic started flag and a null
 * muxer mark three states: not started, started and released. Each added track gets a
 * MediaTrackInfo that records written bytes and timestamps, which are used to drop out-of-order
 * samples and are logged on release.
 */
package jaldalix.optional.screenrecord;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.bytedance.gamerecord.ulien.utils.Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MediaMuxerWrapper {
    public static final String VIDEO_TYPE = "video";
    public static final String AUDIO_TYPE = "audio";
    private final AtomicBoolean started;
    private static final String TAG = "MuxerWrapper";
    private final String filePath;
    /**
     * Set to null on release, so a null muxer is the released state checked by isReleased,
     * isStarted and writeSampleData.
     */
    private volatile MediaMuxer muxer;
    /**
     * Ten slots, indexed by track id modulo the array length.
     */
    protected final MediaTrackInfo[] tracks;
    private final ReadWriteLock lock;

    /**
     * Returns false once released; otherwise it starts the muxer if isReady allows it, which it
     * always does here, and reports whether the muxer is now started.
     */
    public boolean ensureStarted() {
        boolean isStarted;
        if (this.isReleased()) {
            return false;
        }
        if (!this.started.get()) {
            if (this.isReady()) {
                this.start();
            }
            isStarted = this.started.get();
        } else {
            isStarted = true;
        }
        return isStarted;
    }

    public MediaMuxerWrapper(String filePath) {
        this.started = new AtomicBoolean(false);
        this.tracks = new MediaTrackInfo[10];
        this.lock = new ReentrantReadWriteLock();
        try {
            this.filePath = filePath;
            this.muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Throwable throwable) {
            // A failure in the MediaMuxer constructor propagates unwrapped, so no wrapper is
            // constructed in that case.
            throw rethrow(throwable);
        }
    }

    public boolean isReady() {
        return true;
    }

    public void stop() {
        // Unlocked fast path. The muxer and the flag are checked again under the write lock, so
        // only one caller stops and releases the muxer; one that never started is only released.
        if (this.muxer == null) {
            Logger.d(TAG, "stop: mMuxer is null");
            return;
        }
        try {
            this.lock.writeLock().lock();
            if (this.muxer != null && this.started.compareAndSet(true, false)) {
                this.muxer.stop();
                Logger.d(TAG, "muxer stop");
            }
        } finally {
            // Runs even when muxer.stop throws, so the muxer is released in either case.
            if (this.muxer != null) {
                this.muxer.release();
                this.muxer = null;
                Logger.d(TAG, "muxer release");
                this.dumpTracks();
                // With the tracks emptied, any later writeSampleData returns at its null-track
                // check.
                Arrays.fill(this.tracks, null);
            }
            this.lock.writeLock().unlock();
        }
    }

    public boolean isStarted() {
        return this.muxer != null && this.started.get();
    }

    public void dumpTracks() {
        for (MediaTrackInfo mediaTrackInfo : this.tracks) {
            if (mediaTrackInfo == null) continue;
            Logger.d(TAG, mediaTrackInfo.toString());
        }
    }

    public int addTrack(MediaFormat mediaFormat) {
        // Tracks can be added only before start; after that the call returns -1 without touching
        // the muxer.
        if (this.started.get()) {
            Logger.e(TAG, "add track[" + mediaFormat.getString(MediaFormat.KEY_MIME) + "] failed, has been start.");
            return -1;
        }
        int trackId = this.muxer.addTrack(mediaFormat);
        Logger.d(TAG, "add track[" + mediaFormat.getString(MediaFormat.KEY_MIME) + "], trackId=" + trackId);
        MediaTrackInfo mediaTrackInfo = new MediaTrackInfo(mediaFormat, trackId, System.currentTimeMillis());
        // For example, trackId 12 lands in slot 2 and shares it with trackId 2.
        this.tracks[trackId % this.tracks.length] = mediaTrackInfo;
        return trackId;
    }

    public void start() {
        if (this.muxer == null || this.started.get()) {
            if (this.muxer == null) {
                Logger.d(TAG, "start: mMuxer is null");
            }
            return;
        }
        try {
            this.lock.writeLock().lock();
            if (this.muxer != null && this.started.compareAndSet(false, true)) {
                Logger.d(TAG, "muxer start");
                this.muxer.start();
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public String getFilePath() {
        return this.filePath;
    }

    public boolean isReleased() {
        return this.muxer == null;
    }

    public void writeSampleData(int trackId, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Both branches give the same slot for non-negative ids: 3 and 13 both read slot 3.
        MediaTrackInfo mediaTrackInfo = trackId < this.tracks.length ? this.tracks[trackId] : this.tracks[trackId % this.tracks.length];
        if (mediaTrackInfo == null) {
            return;
        }
        try {
            this.lock.readLock().lock();
            // Checked under the read lock, so stop cannot release the muxer while this write is in
            // progress.
            if (!this.started.get() || this.muxer == null) {
                return;
            }
            // A track's timestamps must not go backward: with lastPtsUs at 1,000, a sample at 990
            // is dropped and one at 1,000 is written. A new track starts at 0, so a negative
            // timestamp is dropped too.
            if (bufferInfo.presentationTimeUs < mediaTrackInfo.lastPtsUs) {
                Logger.e(TAG, "writeSampleData: size: " + bufferInfo.size + ", pts[" + bufferInfo.presentationTimeUs + "] < last pts[" + mediaTrackInfo.lastPtsUs + "], drop data, " + mediaTrackInfo);
                return;
            }
            this.muxer.writeSampleData(trackId, byteBuffer, bufferInfo);
            mediaTrackInfo.updateLastPts(bufferInfo.presentationTimeUs);
            mediaTrackInfo.addWrittenBytes(bufferInfo.size);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original throwable propagates
        // unchanged; the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    public static interface MuxerWrapperFactory {
        public MediaMuxerWrapper create(String filePath);
    }

    public static class MediaTrackInfo {
        final MediaFormat format;
        long firstPtsUs;
        long lastPtsUs;
        long writtenBytes;
        final String type;
        final long addedTimeMs;
        final long trackId;

        public String getType() {
            return this.type;
        }

        public MediaTrackInfo(MediaFormat mediaFormat, long trackId, long addedTime) {
            this.writtenBytes = 0L;
            this.trackId = trackId;
            this.format = mediaFormat;
            this.addedTimeMs = addedTime;
            // A MIME type that starts with "audio" marks an audio track; any other MIME type
            // counts as video.
            this.type = !mediaFormat.getString(MediaFormat.KEY_MIME).startsWith("audio") ? VIDEO_TYPE : AUDIO_TYPE;
        }

        public void addWrittenBytes(int size) {
            // Negative sizes are ignored, so the total never decreases.
            if (size >= 0) {
                this.writtenBytes += size;
            }
        }

        public long getDurationUs() {
            // Span from the first to the last recorded timestamp: 33,000 to 1,033,000 µs gives
            // 1,000,000 µs.
            return this.lastPtsUs - this.firstPtsUs;
        }

        public long getWrittenBytes() {
            return this.writtenBytes;
        }

        public long getAddedTimeMs() {
            return this.addedTimeMs;
        }

        @Override
        public String toString() {
            return "MediaTrackInfo{trackId=" + this.trackId + ", type=" + this.type + ", writeDataSize=" + this.writtenBytes + ", lastPtsUs=" + this.lastPtsUs + '}';
        }

        public void updateLastPts(long ptsUs) {
            // firstPtsUs keeps being replaced while it is zero or negative: after timestamps 0 and
            // then 33,333 it is 33,333, and it stays at that value afterwards.
            if (this.firstPtsUs <= 0L) {
                this.firstPtsUs = ptsUs;
            }
            this.lastPtsUs = ptsUs;
        }
    }
}
