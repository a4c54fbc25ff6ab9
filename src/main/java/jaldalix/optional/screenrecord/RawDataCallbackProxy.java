/*
 * Adapts audio delivered through AudioCallback or EncoderListener into frames for a BaseEncoder.
 * The bit-rate and file factories build an AAC or PCM config for a path and pass it to
 * createConfigCallback for byte arrays, or to createConfigListener for ByteBuffers. The returned
 * adapter locks onto the first track that sends data, copies that buffer's rate, channels and
 * sample width into the config and calls onConfigured. From then on it turns each buffer from the
 * locked track into an AudioBuffer for onFrame while the encoder is prepared. The listener also
 * forwards state and error events to the encoder's notify methods and can release the track lock.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.bytedance.ttgame.audio.AudioCallback;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Factory methods that turn raw or encoded audio callbacks into frames for a BaseEncoder. Every
 * path wraps the EncoderCallback for the "jaldalix.plugin.screenrecord" context before it reaches the
 * encoder.
 */
public class RawDataCallbackProxy {
    private static final String TAG = "RawDataCallbackProxy";
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Builds an INT_16 config with the given bit rate and feeds it through the deprecated raw-data
     * callback path.
     */
    @Deprecated
    public static AudioCallback createCallback(int bitRate, String filePath, BaseEncoder encoder, EncoderCallback callback) {
        // wrapperContextForParams is applied here and again inside createConfigCallback.
        callback = (EncoderCallback) ZeusTransformUtils.wrapperContextForParams(callback, EncoderCallback.class, "jaldalix.plugin.screenrecord");
        return createConfigCallback(new AacEncoderConfig(SampleFormat.INT_16, bitRate, 0, 0, 0, filePath), encoder, callback);
    }
    public static EncoderListener createListener(int bitRate, String filePath, BaseEncoder encoder, EncoderCallback callback) {
        // Uses a null receiver for this static method; a non-null result is returned in place of
        // the listener built below.
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(bitRate), filePath, encoder, callback}, null, changeQuickRedirect, true, "eb2905d20627c7e96c8f7ff2d3298818");
        if (result != null) {
            return (EncoderListener) result.result;
        }
        callback = (EncoderCallback) ZeusTransformUtils.wrapperContextForParams(callback, EncoderCallback.class, "jaldalix.plugin.screenrecord");
        // No bit-rate setter is called later, so the bit rate and path given here stay.
        // createConfigListener fills the sample format and layout from the first buffer, but only
        // if the encoder is not yet prepared.
        return createConfigListener(new AacEncoderConfig(SampleFormat.INT_16, bitRate, 0, 0, 0, filePath), encoder, callback);
    }

    @Deprecated
    public static AudioCallback createCallback(int bitRate, int timeSource, String filePath, BaseEncoder encoder, EncoderCallback callback) {
        callback = (EncoderCallback) ZeusTransformUtils.wrapperContextForParams(callback, EncoderCallback.class, "jaldalix.plugin.screenrecord");
        // Same as the three-argument form, but timeSource is also passed to the config.
        return createConfigCallback(new AacEncoderConfig(SampleFormat.INT_16, bitRate, 0, 0, 0, timeSource, filePath), encoder, callback);
    }

    public static EncoderListener createListener(int bitRate, int timeSource, String filePath, BaseEncoder encoder, EncoderCallback callback) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(bitRate), new Integer(timeSource), filePath, encoder, callback}, null, changeQuickRedirect, true, "ee47221490cb43f18470e686e0e2474e");
        if (result != null) {
            return (EncoderListener) result.result;
        }
        callback = (EncoderCallback) ZeusTransformUtils.wrapperContextForParams(callback, EncoderCallback.class, "jaldalix.plugin.screenrecord");
        return createConfigListener(new AacEncoderConfig(SampleFormat.INT_16, bitRate, 0, 0, 0, timeSource, filePath), encoder, callback);
    }

    /**
     * Uses a PcmEncoderConfig, which has no track id. The format values are still taken from the
     * first buffer that arrives.
     */
    public static AudioCallback createFileCallback(String filePath, BaseEncoder encoder, EncoderCallback callback) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{filePath, encoder, callback}, null, changeQuickRedirect, true, "125cf2ce66ec018a7e230aa973baed09");
        if (result != null) {
            return (AudioCallback) result.result;
        }
        callback = (EncoderCallback) ZeusTransformUtils.wrapperContextForParams(callback, EncoderCallback.class, "jaldalix.plugin.screenrecord");
        return createConfigCallback(new PcmEncoderConfig(SampleFormat.INT_16, 0, 0, 0, filePath), encoder, callback);
    }

    public static EncoderListener createFileListener(String filePath, BaseEncoder encoder, EncoderCallback callback) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{filePath, encoder, callback}, null, changeQuickRedirect, true, "47b3ec129f8a5bc05565750667d5b15b");
        if (result != null) {
            return (EncoderListener) result.result;
        }
        callback = (EncoderCallback) ZeusTransformUtils.wrapperContextForParams(callback, EncoderCallback.class, "jaldalix.plugin.screenrecord");
        return createConfigListener(new PcmEncoderConfig(SampleFormat.INT_16, 0, 0, 0, filePath), encoder, callback);
    }

    @Deprecated
    public static AudioCallback createConfigCallback(AudioEncoderConfig config, BaseEncoder encoder, EncoderCallback callback) {
        EncoderCallback wrappedCallback = (EncoderCallback) ZeusTransformUtils.wrapperContextForParams(callback, EncoderCallback.class, "jaldalix.plugin.screenrecord");
        return new AudioCallback() {
            public static ChangeQuickRedirect changeQuickRedirect;
            // -1 means no track is locked yet. The first buffer's trackId replaces it, and on this
            // raw-callback path the lock is never released.
            private long lockedTrackId = -1L;

            @Override
            public void onHandleData(long trackId, long userId, int sampleRate, int channelCount,
                                     int bytePerSample, int sampleCount, int type, byte[] data) {
                if (PatchProxy.proxy(new Object[]{
                        new Long(trackId), new Long(userId), new Integer(sampleRate),
                        new Integer(channelCount), new Integer(bytePerSample), new Integer(sampleCount),
                        new Integer(type), data}, this, changeQuickRedirect, false,
                        "a836e815feadfdec13ec62bc8135a748") != null) {
                    return;
                }
                // Stays -1 unless the encoder is an AacEncoder, which then supplies the frame
                // timestamp.
                long utcTime = -1;
                // Only the first track seen is recorded; data from other tracks is dropped
                if (lockedTrackId == -1) {
                    lockedTrackId = trackId;
                    Logger.d(TAG, "onHandleData() called with: trackId = [" + trackId +
                            "], userId = [" + userId + "], sampleRate = [" + sampleRate +
                            "], channel = [" + channelCount + "], bitWidth = [" + bytePerSample +
                            "], sampleCounts = [" + sampleCount + "], audioFormat = [" +
                            type + "]");
                    // These setters must run before onConfigured, which stores the config and
                    // starts the work thread; with bytePerSample 2, the bit depth becomes 16.
                    config.setChannelCount(channelCount);
                    config.setSampleRate(sampleRate);
                    config.setBitsPerSample(bytePerSample * 8);
                    config.setSampleFormat(SampleFormat.fromByteSize(bytePerSample));
                    // If the encoder was STOPPED or ERROR, onConfigured sets PREPARE before it
                    // returns, so the isPrepared check below already passes and this first buffer
                    // is not lost.
                    encoder.onConfigured(config, wrappedCallback);
                } else if (lockedTrackId != trackId) {
                    Logger.d(TAG, "drop audio track:" + trackId);
                    return;
                }
                // Buffers that arrive while the encoder is not prepared are dropped here without
                // an AudioBuffer being created; a prepared but stopping encoder recycles them in
                // onFrame.
                if (encoder.isPrepared()) {
                    AudioBuffer audioData;
                    if (ZeusTransformUtils.instanceOf(encoder, AacEncoder.class)) {
                        AacEncoder aacEncoder = (AacEncoder) ZeusTransformUtils.preCheckCast(encoder, AacEncoder.class, "jaldalix.plugin.screenrecord");
                        utcTime = aacEncoder.getTimestamp(false);
                    }
                    // The byte length is sampleCount × channelCount × bytePerSample; for example,
                    // 480 × 2 × 2 = 1920 bytes.
                    audioData = AudioBuffer.obtain(data, sampleCount * channelCount * bytePerSample, utcTime);
                    encoder.onFrame(audioData);
                }
            }
        };
    }

    public static EncoderListener createConfigListener(AudioEncoderConfig config, BaseEncoder encoder, EncoderCallback callback) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{config, encoder, callback}, null, changeQuickRedirect, true, "6f7706dd3e55b62bacb6841b7f6006ea");
        if (result != null) {
            return (EncoderListener) result.result;
        }
        EncoderCallback wrappedCallback = (EncoderCallback) ZeusTransformUtils.wrapperContextForParams(callback, EncoderCallback.class, "jaldalix.plugin.screenrecord");
        return new EncoderListener() {
            public static ChangeQuickRedirect changeQuickRedirect;
            // Unlike the raw callback, this lock is released by a track-gone event in onError, and
            // the next buffer from any track then takes it.
            private long lockedTrackId = -1L;
            // Makes sure the 130001 info with the locked track id is sent once per listener, even
            // when the lock is released and later taken by another track.
            private final AtomicBoolean startSent = new AtomicBoolean(false);

            @Override
            public void onEncodedData(long trackId, long userId, int sampleRate, int channelCount,
                                      int bytePerSample, int sampleCount, int type, ByteBuffer data) {
                if (PatchProxy.proxy(new Object[]{
                        new Long(trackId), new Long(userId), new Integer(sampleRate),
                        new Integer(channelCount), new Integer(bytePerSample), new Integer(sampleCount),
                        new Integer(type), data}, this, changeQuickRedirect, false,
                        "96b14aa0334e801a97c908584d759d65") != null) {
                    return;
                }
                long utcTime = -1;
                // Only the first track seen is recorded; data from other tracks is dropped
                if (lockedTrackId == -1) {
                    lockedTrackId = trackId;
                    Logger.d(TAG, "onHandleData() called with: trackId = [" + trackId +
                            "], userId = [" + userId + "], sampleRate = [" + sampleRate +
                            "], channel = [" + channelCount + "], bitWidth = [" + bytePerSample +
                            "], sampleCounts = [" + sampleCount + "], audioFormat = [" +
                            type + "]");
                    // A track that takes over a released lock does not rewrite the config while
                    // the encoder is prepared. If the encoder has gone back to STOPPED or ERROR,
                    // the new track's format configures it again.
                    if (!encoder.isPrepared()) {
                        config.setChannelCount(channelCount);
                        config.setSampleRate(sampleRate);
                        config.setBitsPerSample(bytePerSample * 8);
                        config.setSampleFormat(SampleFormat.fromByteSize(bytePerSample));
                        encoder.onConfigured(config, wrappedCallback);
                    }
                    if (startSent.compareAndSet(false, true)) {
                        encoder.notifyInfo(130001, Long.valueOf(lockedTrackId));
                    }
                } else if (lockedTrackId != trackId) {
                    Logger.d(TAG, "drop audio track:" + trackId);
                    return;
                }
                if (encoder.isPrepared()) {
                    AudioBuffer audioData;
                    if (ZeusTransformUtils.instanceOf(encoder, AacEncoder.class)) {
                        AacEncoder aacEncoder = (AacEncoder) ZeusTransformUtils.preCheckCast(encoder, AacEncoder.class, "jaldalix.plugin.screenrecord");
                        utcTime = aacEncoder.getTimestamp(false);
                    }
                    // Same byte-length product as the raw callback, built from a ByteBuffer
                    // instead of a byte array.
                    audioData = AudioBuffer.obtain(data, sampleCount * channelCount * bytePerSample, utcTime);
                    encoder.onFrame(audioData);
                }
            }

            @Override
            public void onError(int source, int errCode, String msg) {
                if (PatchProxy.proxy(new Object[]{
                        new Integer(source), new Integer(errCode), msg}, this,
                        changeQuickRedirect, false, "ff34a6d91943a8971848c860666410d5") != null) {
                    return;
                }
                Logger.v(TAG, "onStateChanged: state=" + source + ", code=" + errCode + ", msg=" + msg);
                // Code 106 is dropped entirely: it neither touches the lock nor reaches the
                // encoder's callback.
                if (errCode == 106) {
                    return;
                }
                // State 6 with no error carries the id of the track that went away
                if (source == 6 && errCode == 0) {
                    long destroyedTrackId = -1;
                    // A msg that is not a number leaves destroyedTrackId at -1. That matches only
                    // when no track is locked, so in that case the lock stays as it was.
                    try {
                        destroyedTrackId = Long.parseLong(msg);
                    } catch (Exception e) {
                    }
                    if (destroyedTrackId == lockedTrackId) {
                        lockedTrackId = -1;
                    }
                }
                // Nonzero codes go to notifyError, which through MainThreadCallback also reports a
                // failed finish; a zero code sends source as the info type.
                if (errCode != 0) {
                    encoder.notifyError(errCode, msg);
                } else {
                    encoder.notifyInfo(source, msg);
                }
            }
        };
    }
}
