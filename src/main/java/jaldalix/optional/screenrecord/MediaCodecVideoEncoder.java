/*
 * Wraps an Android MediaCodec video encoder and writes its encoded output to a shared muxer
 * wrapper. Frames arrive either through the codec's input surface or as raw buffers. The
 * constructor configures and starts the codec. encodeBuffer queues one raw buffer and drains.
 * drainEncoder pulls output, adds the video track on the format change, writes samples and
 * releases the codec once end of stream comes out. Key frames are tracked by presentation time,
 * and a sync frame is requested after a drain when the configured interval has passed. Start, end
 * and error events go to the main thread through the event bus.
 */
package jaldalix.optional.screenrecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.codec.IVideoEncoderCore;
import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaCodecVideoEncoder implements IVideoEncoderCore {

    private static final String TAG = "VideoEncoderCore";
    /**
     * Wait per dequeue call in microseconds, so 1000 means each poll of the codec blocks for at
     * most one millisecond.
     */
    private static final int DEFAULT_TIMEOUT_US = 1000;
    public static ChangeQuickRedirect changeQuickRedirect;
    private int timeoutUs = DEFAULT_TIMEOUT_US;

    private final MediaMuxerWrapper muxer;
    private final MediaCodec.BufferInfo bufferInfo;
    private MediaCodec mediaCodec;
    // Surface to draw input frames to (supplied by MediaCodec).
    private Surface inputSurface;
    /**
     * Stays -1 until the muxer accepts the track; samples are written only while it is zero or
     * more.
     */
    private int trackIndex = -1;
    /**
     * Makes sure EVENT_START_ENCODING_VIDEO is posted only the first time a track is added.
     */
    private final AtomicBoolean muxerStarted = new AtomicBoolean(false);
    /**
     * Set once the codec emits its end-of-stream output buffer; after that drainEncoder returns at
     * once and the encodeBuffer loop stops.
     */
    private boolean outputEnded = false;

    // key frame
    private static final int KEY_FRAME_STATE_NONE = 0;
    /**
     * Key frame states move from NONE to PENDING when the gap since the last key frame is too
     * long, then to REQUESTED once the codec is asked, and back to NONE when a key frame arrives.
     */
    private static final int KEY_FRAME_STATE_PENDING = 1;
    private static final int KEY_FRAME_STATE_REQUESTED = 2;
    /**
     * -1 means no key frame has been seen yet, so no request is made before the first one.
     */
    private long lastKeyFrameTimeUs = -1;
    private int keyFrameState = KEY_FRAME_STATE_NONE;
    /**
     * Reused for every sync request and cleared before each use.
     */
    private final Bundle syncParams = new Bundle();

    public MediaCodecVideoEncoder(MediaMuxerWrapper muxer,
                                  MediaCodecInfo codecInfo,
                                  MediaFormat format) throws IOException {
        this.muxer = muxer;
        this.bufferInfo = new MediaCodec.BufferInfo();

        UlienLog.d(TAG, "format:" + format.toString());
        MonitorConstants.metricEvent("ulien_create_video_encoder")
                .putCategory("codec_name", codecInfo.getName())
                .putCategory("codec_type", TAG)
                .putCategory("hardware_accel", CodecUtils.isHardwareEncoder(codecInfo))
                .putExtra("codec_format", format.toString())
                .flush();
        try {
            // create encoder object from special codec capabilities.
            mediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
            // No output surface or crypto is given; the flag puts the codec into encode mode.
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            MonitorConstants.sdkEvent("createByCodecName")
                    .put("result", MonitorConstants.RESULT_SUCCESS)
                    .flush();
        } catch (Exception e) {
            MonitorConstants.sdkEvent("createByCodecName")
                    .put("result", MonitorConstants.RESULT_FAILED)
                    .put("message", e.getMessage())
                    .flush();
            UlienRecordError recordError = UlienRecordError.create(UlienRecordError.ERROR_ENCODER_CREATE_FAILED);
            EventBus.getInstance().postMainThread(recordError);
            // The field is still null if createByCodecName itself threw, so only a created codec
            // is released.
            if (mediaCodec != null) {
                mediaCodec.release();
            }

            // The error event is posted and the codec released first, then the exception is
            // rethrown, so construction fails.
            throw e;
        }
        // MediaCodec requires the input surface to be created after configure and before start.
        inputSurface = mediaCodec.createInputSurface();
        mediaCodec.start();
    }

    /**
     * Returns the encoder's input surface.
     */
    @Override
    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Releases encoder resources.
     */
    synchronized public void release() {
        // When the proxy call returns non-null, the rest of the method is skipped; the other
        // methods use the same guard.
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "1de54182570976183c81c3d3e3accbf3") != null) {
            return;
        }
        if (this.mediaCodec != null) {
            UlienLog.d(TAG, "releasing video encoder object");

            MonitorLog event = MonitorConstants.sdkEvent("releaseVideoEncoder");
            // If stop throws, finally still releases the codec, nulls the field so later calls
            // return early, and flushes the event carrying the error message.
            try {
                this.mediaCodec.stop();
            } catch (Exception e) {
                event.put("message", e.getMessage());
                throw e;
            } finally {
                this.mediaCodec.release();
                this.mediaCodec = null;
                event.flush();
            }
        }
    }

    public void encodeBuffer(MediaMuxerWrapper muxer, boolean endOfStream,
                             ByteBuffer src, int size, long presentationTimeUs) {
        if (PatchProxy.proxy(new Object[]{muxer, new Byte(endOfStream ? (byte) 1 : (byte) 0), src, new Integer(size), new Long(presentationTimeUs)}, this, changeQuickRedirect, false, "e044428ac7f180f4b433a9fc782ec27b") != null) {
            return;
        }

        if (this.mediaCodec == null) {
            return;
        }
        // Indices returned by dequeueInputBuffer address this array.
        ByteBuffer[] inputBuffers = this.mediaCodec.getInputBuffers();
        boolean polledInputBuffer = false;
        // Retries until an input buffer is free, draining between tries so the codec can hand
        // input buffers back; it also stops once output has ended, because the codec may have been
        // released by then.
        while (!polledInputBuffer && !outputEnded) {
            final int inputBufferIndex = this.mediaCodec.dequeueInputBuffer(timeoutUs);
            if (inputBufferIndex >= 0) {
                UlienLog.d(TAG, "encodeBuffer: dequeue buffer index: " + inputBufferIndex);
                if (endOfStream) {
                    UlienLog.d(TAG, "send EOS to encoder");
                    // End of stream is sent as an empty buffer carrying only the flag and
                    // timestamp.
                    this.mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    ByteBuffer buffer = inputBuffers[inputBufferIndex];
                    ((Buffer) buffer).clear();
                    ((Buffer) src).position(0);
                    UlienLog.e(TAG, "size:" + size + ", src_remaining:" + src.remaining() + ", target_remaining:" + buffer.remaining());
                    buffer.put(src);
                    this.mediaCodec.queueInputBuffer(inputBufferIndex, 0, size, presentationTimeUs, 0);
                }
                polledInputBuffer = true;
            }

            // Runs on every iteration, even when no input buffer was free.
            drainEncoder(endOfStream);
        }
    }

    @Override
    public void drainEncoder(boolean endOfStream) {
        if (PatchProxy.proxy(new Object[]{new Byte(endOfStream ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, "3e53440c95e0559e36eef1ffa09c0055") != null) {
            return;
        }

        if (mediaCodec == null) {
            return;
        }

        if (outputEnded) {
            return;
        }

        // signalEndOfInputStream is how MediaCodec ends input that arrives through the surface.
        if (endOfStream) {
            UlienLog.d(TAG, "sending EOS to encoder");
            mediaCodec.signalEndOfInputStream();
        }

        // The shared BufferInfo is reset before each dequeue so stale flags and sizes from the
        // previous buffer don't leak in.
        final MediaCodec.BufferInfo info = bufferInfo;
        ByteBuffer[] buffers = mediaCodec.getOutputBuffers();
        while (true) {
            info.set(0, 0, 0L, 0);
            int index = mediaCodec.dequeueOutputBuffer(info, timeoutUs);
            // With no output ready, a normal drain returns; at end of stream the loop keeps
            // polling until the end-of-stream buffer appears.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The old array is stale after this status, so it is fetched again before any
                // index is used.
                buffers = mediaCodec.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = mediaCodec.getOutputFormat();
                MonitorLog event = MonitorConstants.sdkEvent("codec_output_format_changed")
                        .put("codec_format", format.toString());
                // A started muxer cannot take this track again; unless the ignore setting allows
                // it, the change aborts with an exception.
                if (muxer.isStarted()) {
                    boolean ignoreError = CodecUtils.isCodecErrorIgnored("codec_output_format_changed", "format_changed_twice");
                    event.put("ignore_error", ignoreError);
                    event.flush();
                    if (!ignoreError) {
                        throw new RuntimeException("format_changed_twice");
                    }
                    UlienLog.d(TAG, "ignore encoder output format changed");
                } else {
                    event.flush();
                    // should happen before receiving buffers, and should only happen once
                    UlienLog.d(TAG, "encoder output format changed: " + format);
                    // A negative index leaves trackIndex below zero, so later samples are skipped
                    // rather than written.
                    trackIndex = muxer.addTrack(format);
                    if (trackIndex >= 0) {
                        muxer.ensureStarted();
                        if (!muxerStarted.get()) {
                            muxerStarted.set(true);
                            EventBus.getInstance().postMainThread(UlienRecordEvent.create(UlienRecordEvent.EVENT_START_ENCODING_VIDEO));
                        }
                    } else {
                        UlienLog.w(TAG, "media muxer has been start!");
                    }
                }
            } else if (index < 0) {
                // not sure what's going on, ignore it
                UlienLog.w(TAG, "unexpected result from encoder.dequeueOutputBuffer:" + index);
            } else {
                ByteBuffer buffer = buffers[index];
                if (buffer == null) { // should not happen
                    throw new RuntimeException("encoderOutputBuffer " + index + " was null");
                }

                // key frame
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    lastKeyFrameTimeUs = bufferInfo.presentationTimeUs;
                    keyFrameState = KEY_FRAME_STATE_NONE;
                } else {
                    long intervalUs = SettingsManager.customKeyFrameIntervalUs;
                    long nowUs = bufferInfo.presentationTimeUs;
                    // For example, with a 2,000,000 us interval, the last key frame at 1,000,000
                    // and this frame at 3,100,000, the gap of 2,100,000 exceeds the interval and a
                    // request becomes pending.
                    if (keyFrameState == KEY_FRAME_STATE_NONE && lastKeyFrameTimeUs != -1
                            && intervalUs > 0 && (nowUs - lastKeyFrameTimeUs) > intervalUs) {
                        keyFrameState = KEY_FRAME_STATE_PENDING;
                    }
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    UlienLog.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Zeroing the size makes the write check below skip this buffer.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // Samples are written only when the muxer reports started and the track was
                    // added; otherwise the data is dropped.
                    if (muxer.ensureStarted() && trackIndex >= 0) {
                        // adjust the ByteBuffer values to match BufferInfo
                        ((Buffer) buffer).position(bufferInfo.offset);
                        ((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(trackIndex, buffer, bufferInfo);
                    }
                }

                // Every dequeued buffer is handed back, written or not, or the codec runs out of
                // output buffers.
                mediaCodec.releaseOutputBuffer(index, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEnded = true;
                    // End of stream is expected only when the caller asked for it; otherwise an
                    // error is posted instead of the end event.
                    if (endOfStream) {
                        UlienLog.d(TAG, "end of stream reached");

                        UlienRecordEvent event = UlienRecordEvent.create(UlienRecordEvent.EVENT_ENCODING_VIDEO_END);
                        event.data = muxer.getFilePath();
                        EventBus.getInstance().postMainThread(event);
                    } else {
                        UlienLog.w(TAG, "reached end of stream unexpectedly");
                        UlienRecordError error = UlienRecordError.create(UlienRecordError.ERROR_UNEXPECTED_EOS);
                        EventBus.getInstance().postMainThread(error);
                    }
                    break;      // out of while
                }
            }
        }

        // The codec is released only after the loop, and a pending key frame is requested only
        // while encoding continues.
        if (outputEnded) {
            release();
        } else if (keyFrameState == KEY_FRAME_STATE_PENDING) {
            requestSyncFrame();
        }
    }

    private void requestSyncFrame() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "9787feef920fe3dab5792bc57256dc02") != null) {
            return;
        }

        MediaCodec codec = mediaCodec;
        if (codec != null) {
            syncParams.clear();
            syncParams.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(syncParams);
            // Marking the request as sent stops repeats until a key frame resets the state to
            // NONE.
            keyFrameState = KEY_FRAME_STATE_REQUESTED;
        }
    }
}
