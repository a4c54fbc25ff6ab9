/*
 * Builds and drives an AAC MediaCodec encoder on top of BaseEncoder, using that class's config,
 * state, workThread and notify callbacks. onStartEncoder checks that the config is an
 * AacEncoderConfig, creates the muxer if none was supplied, configures the codec and resets the
 * byte count. onStopEncoder pushes the empty AudioBuffer through encodeFrame to mark the end of
 * the stream. release stops the codec and, optionally, the muxer, quits the work thread and
 * empties the shared AudioBuffer pool. Timestamps come either from the bytes encoded so far or
 * from Clock, depending on the config's time source.
 */
package jaldalix.optional.screenrecord;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.io.IOException;

/**
 * AAC format encoder class.
 *
 */
public abstract class AacEncoder extends BaseEncoder {
    /**
     * Passed to every PatchProxy.proxy call below; when that call returns a non-null result, the
     * method returns at once, using that result where it has a return value.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String TAG = "AACEncoder";
    /**
     * Returned by getTimestamp when cleanAfterRelease is true and ElapsedTimer is running.
     */
    public static final long UNKNOWN_TIMESTAMP = -1;
    /**
     * Only consulted in onStartEncoder, and only when muxer is still null at that point.
     */
    protected MediaMuxerWrapper.MuxerWrapperFactory muxerFactory;
    protected MediaMuxerWrapper muxer;
    protected MediaCodec codec;
    protected MediaFormat mediaFormat;
    protected int lastOutputIndex = -1;
    /**
     * Whether the muxer is stopped when this encoder is released.
     */
    protected volatile boolean closeMuxerOnRelease = true;
    protected volatile boolean eosReceived = false;
    /**
     * Set once by the first release call, so any later call skips all teardown.
     */
    protected volatile boolean released = false;
    /**
     * Reset to 0 in onStartEncoder and divided by bytesPerSecond in getSampleTimeUs.
     */
    protected long encodedBytes;
    /**
     * Holds the size of one second of PCM, the same value used as the codec's maximum input size.
     */
    protected long bytesPerSecond;

    public AacEncoder() {
    }

    /**
     * The muxer is created here already, so onStartEncoder does not create a second one.
     */
    public AacEncoder(String outputPath) {
        this(new MediaMuxerWrapper(outputPath));
    }

    public AacEncoder(MediaMuxerWrapper muxer) {
        this.muxer = muxer;
    }

    /**
     * The muxer stays null here, so onStartEncoder builds it with factory.create and the config's
     * output path.
     */
    public AacEncoder(MediaMuxerWrapper.MuxerWrapperFactory muxerFactory) {
        super();
        this.muxerFactory = (MediaMuxerWrapper.MuxerWrapperFactory) ZeusTransformUtils.wrapperContextForParams(muxerFactory, MediaMuxerWrapper.MuxerWrapperFactory.class, "jaldalix.plugin.screenrecord");
    }

    @Override
    public void onStartEncoder() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "15f14e18852515fe07439682ff0e6479") != null) {
            return;
        }
        Logger.d(TAG, "handlePrepare() called");
        // Rejects other config types before any muxer or codec is created.
        if (!ZeusTransformUtils.instanceOf(config, AacEncoderConfig.class)) {
            throw new IllegalArgumentException("EnCoderConfig is not a AACEncoderConfig");
        }
        final AacEncoderConfig aacEncoderConfig = (AacEncoderConfig) ZeusTransformUtils.preCheckCast(config, AacEncoderConfig.class, "jaldalix.plugin.screenrecord");
        final int sampleRate = aacEncoderConfig.getSampleRate();
        final int channelCount = aacEncoderConfig.getChannelCount();
        // For example, 44100 Hz, 2 channels and 16 bits give 44100 * 2 * 2 = 176400 bytes per
        // second. Because bits are divided by 8 as an int, 12 bits count as 1 byte.
        final int maxInputSize = sampleRate * channelCount * (aacEncoderConfig.getBitsPerSample() / 8);
        bytesPerSecond = maxInputSize;
        // A muxer passed to a constructor takes precedence over both the factory and the output
        // path.
        if (muxer == null) {
            try {
                if (muxerFactory != null) {
                    muxer = muxerFactory.create(aacEncoderConfig.getOutputPath());
                } else {
                    muxer = new MediaMuxerWrapper(aacEncoderConfig.getOutputPath());
                }
            } catch (Exception e) {
                // The wrapper rethrows MediaMuxer's IOException unchecked. If the muxer cannot be
                // created, no codec is created and the error is reported instead.
                state = EncoderState.ERROR;
                e.printStackTrace();
                Logger.e(TAG, "handlePrepare: ", e);
                notifyError(130001, e.getMessage());
                return;
            }
        }
        try {
            mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            int bitRate = aacEncoderConfig.getBitRate();
            // Any zero or negative bit rate falls back to 256000.
            if (bitRate <= 0) {
                bitRate = 256 * 1000; // 256 kbps as default.
            }
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
            // FLOAT and INT_8 get their own PCM encodings; every other sample format is configured
            // as 16-bit PCM.
            if (aacEncoderConfig.getSampleFormat() == SampleFormat.FLOAT) {
                mediaFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
            } else if (aacEncoderConfig.getSampleFormat() == SampleFormat.INT_8) {
                mediaFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_8BIT);
            } else {
                mediaFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            Logger.d(TAG, "ideal input format: " + mediaFormat.toString());
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Replaces the requested format with the one the codec actually accepted, so later
            // readers of mediaFormat see the real input format.
            mediaFormat = codec.getInputFormat();

            Logger.d(TAG, "actual input format: " + mediaFormat.toString());
            encodedBytes = 0;
        } catch (IOException e) {
            state = EncoderState.ERROR;
            e.printStackTrace();
            Logger.e(TAG, "handlePrepare: ", e);
            notifyError(130003, e.getMessage());
        }

    }

    @Override
    public void onStopEncoder() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "da56deacdb4e636934e75b933a75f71c") != null) {
            return;
        }
        Logger.d(TAG, "handleStop() called");
        // AudioBuffer.EMPTY is the end-of-stream marker, and recycle never returns it to the pool.
        encodeFrame(AudioBuffer.EMPTY); // enqueue EOS
    }

    public void release(boolean eos) {
        // The boolean is boxed as a Byte of 1 or 0 for the proxy argument array.
        if (PatchProxy.proxy(new Object[]{new Byte(eos ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, "270ce08073226893e415156dade93ccc") != null) {
            return;
        }
        // Shadows the field and becomes true only if the codec was both stopped and released
        // without an exception.
        boolean released = false;
        Logger.d(TAG, "release() called, eos:" + eos + ", isRelease:" + this.released);
        if (!this.released) {
            this.released = true;
            // release encoder, muxer, and other resources here
            try {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    released = true;
                    notifyInfo(130003, config.getOutputPath());
                }
            } catch (Exception e) {
                state = EncoderState.ERROR;
                e.printStackTrace();
                notifyError(130004, e.getMessage());
            }

            try {
                // When closeMuxerOnRelease is false, the muxer is left running.
                if (closeMuxerOnRelease) {
                    if (muxer != null) {
                        muxer.stop();
                    }
                }
            } catch (Exception e) {
                state = EncoderState.ERROR;
                e.printStackTrace();
                notifyError(130002, e.getMessage());
            }

            // The state moves to STOPPED only for an end-of-stream release that freed the codec;
            // otherwise it stays as it was, or ERROR if a step failed.
            if (eos && released) {
                state = EncoderState.STOPPED;
            }

            if (workThread != null) {
                workThread.quitSafely();
            }

            // The pool is static, so this clears pooled buffers for every user of AudioBuffer and
            // also logs and resets its hit counters.
            AudioBuffer.flushPool();

            // Sent last, after the work thread has been asked to quit and the pool has been
            // flushed.
            if (eos && released) {
                notifyFinished(true, config.getOutputPath());
            }

        }
    }

    public long getTimestampUs() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "7d8ad751d00b5d0349851a99d252d3f3");
        if (result != null) {
            return (Long) result.result;
        }
        return getTimestamp(true);
    }

    public long getTimestamp(final boolean cleanAfterRelease) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Byte(cleanAfterRelease ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, "0b4c3aadd5b84afb4cc850ec024a93c4");
        if (result != null) {
            return (Long) result.result;
        }
        // A value is computed when cleanAfterRelease is false or ElapsedTimer is not running; only
        // the combination true plus running yields UNKNOWN_TIMESTAMP.
        if (!cleanAfterRelease || !ElapsedTimer.isRunning()) {
            final AacEncoderConfig aacEncoderConfig = (AacEncoderConfig) ZeusTransformUtils.preCheckCast(config, AacEncoderConfig.class, "jaldalix.plugin.screenrecord");
            if (aacEncoderConfig.getTimeSource() == AacEncoderConfig.TIME_SOURCE_FRAMES) {
                return getSampleTimeUs();
            }
            // Clock nanoseconds are converted to microseconds by integer division.
            return Clock.elapsedSinceStartNanos() / 1000;
        }
        return UNKNOWN_TIMESTAMP;
    }

    public long getSampleTimeUs() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "d92b7ce22f3328fcea6dcdf94bcf2b16");
        if (result != null) {
            return (Long) result.result;
        }
        // For example, 88200 bytes at 176400 bytes per second gives 500000 µs. The division is
        // done in double.
        return Math.round(encodedBytes * 1000000L * 1.d / bytesPerSecond);
    }

    /**
     * This only has an effect if it is called before release, which reads the flag once.
     */
    public void setCloseMuxerOnRelease(boolean closeMuxerOnRelease) {
        this.closeMuxerOnRelease = closeMuxerOnRelease;
    }
}
