/*
 * Drives an asynchronous MediaCodec video encoder that is fed through an input surface and writes
 * its encoded output into a shared muxer. The constructor creates the codec, sets callbacks on a
 * dedicated looper thread, configures and starts the codec, and leaves it waiting for frames. The
 * output format callback adds the muxer track, and after that the output callback writes samples
 * to it. The output callback also forces key frames when they come too far apart.
 * drainEncoder(true) signals end of stream. The resulting end-of-stream buffer posts an end or
 * error event and releases the codec and the looper thread.
 */
package jaldalix.optional.screenrecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.codec.IVideoEncoderCore;
import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;
import com.bytedance.ttgame.record.video.utils.LooperThread;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoAsyncEncoderCore extends MediaCodec.Callback implements IVideoEncoderCore {

	private static final String TAG = "VideoAsyncEncoderCore";
	public static ChangeQuickRedirect changeQuickRedirect;

	/**
	 * Key-frame cycle: NONE until a non-key frame lands too far after the last key frame, PENDING
	 * until the end of that callback sends the request, then REQUESTED until the encoder emits a
	 * key frame, which resets it to NONE. REQUESTED stops a new request going out on every later
	 * frame while the encoder catches up.
	 */
	private static final int KEY_FRAME_NONE = 0;
	private static final int KEY_FRAME_PENDING = 1;
	private static final int KEY_FRAME_REQUESTED = 2;

	private final Surface inputSurface;

	private MediaCodec codec;
	private final MediaMuxerWrapper muxer;
	/**
	 * Set by the latest drainEncoder call. When the encoder reports end of stream, true marks it
	 * as requested and false as unexpected.
	 */
	private boolean endOfStream; // 标志码流结束
	/**
	 * Stays -1 until onOutputFormatChanged adds the track, and while it is negative, encoded
	 * samples are dropped instead of written.
	 */
	private int trackIndex = -1;
	/**
	 * Ensures the start-encoding event is posted at most once.
	 */
	private final AtomicBoolean formatReported = new AtomicBoolean(false);
	/**
	 * Set when the end-of-stream buffer arrives. After that, drainEncoder and further output
	 * callbacks do nothing.
	 */
	private boolean encodingFinished = false;

	/**
	 * Presentation time of the latest key frame, or -1 before the first one. While it is -1, no
	 * interval-based request is made.
	 */
	private long lastKeyFrameTimeUs = -1;
	private int keyFrameState = KEY_FRAME_NONE;
	private final Bundle syncParams = new Bundle();
	private final EncoderHandler handler;

	public VideoAsyncEncoderCore(MediaMuxerWrapper mediaMuxer, MediaCodecInfo codecInfo,
	                             MediaFormat format) throws IOException {
		muxer = mediaMuxer;
		UlienLog.d(TAG, "format:" + format.toString());

		MonitorConstants.metricEvent("ulien_create_video_encoder")
				.putCategory("codec_name", codecInfo.getName())
				.putCategory("codec_type", "VideoAsyncEncoderCore")
				.putCategory("hardware_accel", CodecUtils.isHardwareEncoder(codecInfo))
				.putExtra("codec_format", format.toString())
				.flush();

		try {
			// Codec callbacks run on this thread through the handler. waitUntilReady makes sure
			// its looper exists before the handler is built on it.
			LooperThread looperThread = new LooperThread("GL_Encode_Thread");
			looperThread.start();
			looperThread.waitUntilReady();
			codec = MediaCodec.createByCodecName(codecInfo.getName());
			handler = new EncoderHandler(looperThread.looper());
			// The callback has to be set before configure for the codec to work in asynchronous
			// mode.
			codec.setCallback(this, handler);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			
			MonitorConstants.sdkEvent("createByCodecName")
					.put("result", MonitorConstants.RESULT_SUCCESS)
					.flush();
		} catch (Exception e) {
			MonitorConstants.sdkEvent("createByCodecName")
					.put("result", MonitorConstants.RESULT_FAILED)
					.put("message", e.getMessage())
					.flush();
			EventBus.getInstance().postMainThread(UlienRecordError.create(UlienRecordError.ERROR_ENCODER_CREATE_FAILED));
			throw e;
		}

		// The input surface has to be created after configure and before start. Frames are drawn
		// into it instead of being queued into input buffers.
		inputSurface = codec.createInputSurface();

		codec.start();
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
	public synchronized void release() {
		if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "94fcbb27c730e6c0da03ca09441243aa") != null) {
			return;
		}
		// If codec is already null, only the looper quit is requested. If stop throws, the quit is
		// requested and the exception rethrown, and the finally block still releases the codec and
		// sets it to null, so later callbacks see null and return.
		if (codec != null) {
			UlienLog.d(TAG, "releasing video encoder object");
			MonitorLog releaseVideoEncoderEvent = MonitorConstants.sdkEvent("releaseVideoEncoder");
			try {
				codec.stop();
			} catch (Exception e) {
				releaseVideoEncoderEvent.put("message", e.getMessage());
				handler.requestRelease();
				throw e;
			} finally {
				codec.release();
				codec = null;
				releaseVideoEncoderEvent.flush();
			}
		}
		handler.requestRelease();
	}

	/**
	 * Remembers whether the end of stream was requested and, if so, sends EOS to the encoder.
	 * Encoded output is handled asynchronously in the codec callbacks.
	 */
	@Override
	public synchronized void drainEncoder(boolean endOfStream) {
		if (PatchProxy.proxy(new Object[]{new Byte(endOfStream ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, "b2fe8163b032ff5b4c6d411d3a982173") != null) {
			return;
		}
		// Synchronized with release and the output callback, so the codec cannot be released
		// between this check and the EOS call.
		MediaCodec encoder = codec;
		if (encoder == null) {
			return;
		}
		if (encodingFinished) { // 保证callback结束
			return;
		}
		this.endOfStream = endOfStream;
		if (endOfStream) {
			UlienLog.d(TAG, "sending EOS to encoder");
			// With surface input, end of stream is signalled this way. The encoder then delivers a
			// final output buffer carrying the end-of-stream flag.
			encoder.signalEndOfInputStream(); // 告知callback结束
		}
	}

	private void requestKeyFrame() {
		if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "13789423bce9af96b7e124fbabb545ae") != null) {
			return;
		}
		MediaCodec encoder = codec;
		if (encoder == null) {
			return;
		}
		// The shared bundle is cleared so only the sync-frame request is sent. The codec is asked
		// for a key frame as soon as possible.
		syncParams.clear();
		syncParams.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
		encoder.setParameters(syncParams);
		keyFrameState = KEY_FRAME_REQUESTED;
	}

	@Override
	public void onInputBufferAvailable(MediaCodec codec, int index) {
		if (PatchProxy.proxy(new Object[]{codec, new Integer(index)}, this, changeQuickRedirect, false, "4a50a917bdc8003ce96f58fe90455903") != null) {
			return;
		}
		// Input arrives through the surface, so input-buffer notices are only logged.
		UlienLog.d(TAG, "onInputBufferAvailable " + index);
	}

	@Override
	public synchronized void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
		if (PatchProxy.proxy(new Object[]{codec, new Integer(index), bufferInfo}, this, changeQuickRedirect, false, "a24081341a6242878b7777eafa4ef309") != null) {
			return;
		}
		// A null codec means release already ran, so late callbacks are ignored.
		if (this.codec == null) {
			return;
		}
		if (encodingFinished) { // 保证callback结束
			return;
		}

		if (index < 0) {
			UlienLog.w(TAG, "unexpected result from encoder.dequeueOutputBuffer:" + index);
		} else {
			ByteBuffer buffer = codec.getOutputBuffer(index);
			if (buffer == null) {
				throw new RuntimeException("encoderOutputBuffer " + index + " was null");
			}

			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) { // 关键帧
				lastKeyFrameTimeUs = bufferInfo.presentationTimeUs;
				keyFrameState = KEY_FRAME_NONE;
			} else {
				// Example: with an interval of 2,000,000 µs and the last key frame at 1,000,000, a
				// non-key frame at 3,100,000 is 2,100,000 past it, so a key frame becomes pending.
				// An interval of zero or less turns this off.
				long keyFrameIntervalUs = SettingsManager.customKeyFrameIntervalUs;
				long bufferTimeUs = bufferInfo.presentationTimeUs;
				// request new key frame manually
				if (keyFrameState == KEY_FRAME_NONE && lastKeyFrameTimeUs != -1 && keyFrameIntervalUs > 0 &&
						bufferTimeUs - lastKeyFrameTimeUs > keyFrameIntervalUs) {
					keyFrameState = KEY_FRAME_PENDING;
				}
			}
			// Codec-config data reaches the muxer through the format added in
			// onOutputFormatChanged. Zeroing the size keeps it out of the sample stream.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				UlienLog.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
				bufferInfo.size = 0;
			}

			if (bufferInfo.size != 0) {
				// Samples that arrive before the track is added and the muxer has started are
				// dropped, but their buffer is still released below.
				if (muxer.ensureStarted() && trackIndex >= 0) {
					// Narrows the buffer to the valid bytes given by offset and size.
					buffer.position(bufferInfo.offset);
					buffer.limit(bufferInfo.offset + bufferInfo.size);
					muxer.writeSampleData(trackIndex, buffer, bufferInfo);
				}
			}
			// Every output buffer has to go back to the codec, written or not, or the encoder runs
			// out of output buffers and stalls.
			this.codec.releaseOutputBuffer(index, false);

			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				encodingFinished = true;
				if (endOfStream) {
					UlienLog.d(TAG, "end of stream reached");
					UlienRecordEvent event = UlienRecordEvent.create(UlienRecordEvent.EVENT_ENCODING_VIDEO_END);
					event.data = muxer.getFilePath();
					EventBus.getInstance().postMainThread(event);
				} else {
					UlienLog.w(TAG, "reached end of stream unexpectedly");
					UlienRecordError recordError = UlienRecordError.create(UlienRecordError.ERROR_UNEXPECTED_EOS);
					EventBus.getInstance().postMainThread(recordError);
				}
			}
		}

		// release sets the codec to null, so callbacks still queued after this one return at the
		// null check.
		if (encodingFinished) {
			release(); // 在encodingFinished时release,只会进一次
		} else if (keyFrameState == KEY_FRAME_PENDING) {
			requestKeyFrame();
		}
	}

	@Override
	public void onError(MediaCodec codec, MediaCodec.CodecException e) {
		if (PatchProxy.proxy(new Object[]{codec, e}, this, changeQuickRedirect, false, "126c09d56a6ad3101d5dde4d42dc28e6") != null) {
			return;
		}
		UlienLog.e(TAG, "media codec error" + e.toString());
		// The codec is released before the error is reported, so no more output is handled after a
		// codec error.
		release();
		EventBus.getInstance().postMainThread(UlienRecordError.create(UlienRecordError.ERROR_UNEXPECTED_ERROR_IN_VIDEO_ENCODING));
	}

	@Override
	public void onOutputFormatChanged(MediaCodec codec, MediaFormat mediaFormat) {
		if (PatchProxy.proxy(new Object[]{codec, mediaFormat}, this, changeQuickRedirect, false, "4e3332f0ce21b03d1a2a3ca9480faa5e") != null) {
			return;
		}
		// Should happen before receiving buffers, and should only happen once.
		// The MediaFormat contains the csd-0 and csd-1 keys, which we'll need
		// for MediaMuxer.  It's unclear what else MediaMuxer might want, so
		// rather than extract the codec-specific data and reconstruct a new
		// MediaFormat later, we add the track with the MediaFormat we just got.
		MonitorLog onOutputChanged = MonitorConstants.sdkEvent("codec_output_format_changed")
				.put("codec_format", mediaFormat.toString());
		// A started muxer means the format changed a second time. It is either ignored, based on
		// the configured ignore list, keeping the track added first, or thrown.
		if (muxer.isStarted()) {
			// The ignore decision is logged with the event before either branch is taken.
			boolean ignoreFormatChangedError = CodecUtils.isCodecErrorIgnored("codec_output_format_changed", "format_changed_twice");
			onOutputChanged.put("ignore_error", ignoreFormatChangedError);
			onOutputChanged.flush();
			if (ignoreFormatChangedError) {
				UlienLog.d(TAG, "ignore encoder output format changed");
				return;
			} else {
				throw new RuntimeException("format_changed_twice");
			}
		} else {
			onOutputChanged.flush();
		}
		UlienLog.d(TAG, "encoder output format changed: " + mediaFormat);

		// now that we have the Magic Goodies, start the muxer
		trackIndex = muxer.addTrack(mediaFormat);
		if (trackIndex >= 0) {
			muxer.ensureStarted();
			if (!formatReported.get()) {
				formatReported.set(true);
				EventBus.getInstance().postMainThread(UlienRecordEvent.create(UlienRecordEvent.EVENT_START_ENCODING_VIDEO));
			}
		} else {
			UlienLog.w(TAG, "media muxer has been start!");
		}
	}

	/**
	 * Bound to the encoder's looper thread, where the codec callbacks run. Its only message ends
	 * that thread's loop.
	 */
	public static class EncoderHandler extends Handler {
		protected static final int MSG_RELEASE = 2;
		public static ChangeQuickRedirect changeQuickRedirect;

		public EncoderHandler(Looper looper) {
			super(looper);
		}

		public void requestRelease() {
			if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "df136b1a9d8e0659fd31b917c89d9b06") != null) {
				return;
			}
			UlienLog.d(TAG, "notifyRelease.");
			// Clears this handler's pending messages so that only the quit request is left in its
			// queue.
			removeCallbacksAndMessages(null);
			sendMessage(obtainMessage(MSG_RELEASE));
		}

		@Override
		public void handleMessage(Message msg) {
			if (PatchProxy.proxy(new Object[]{msg}, this, changeQuickRedirect, false, "c11f6a860ec571e7009f2438729fe23a") != null) {
				return;
			}
			switch (msg.what) {
				case MSG_RELEASE:
					onRelease();
					break;
				default:
					break;
			}
		}

		public void onRelease() {
			if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "8b68647873bb07e37effc68c0794de92") != null) {
				return;
			}
			// Runs in handleMessage on the handler's own thread, so myLooper is the encoder
			// looper. quitSafely lets messages that are already due run, then ends the loop.
			Looper looper = Looper.myLooper();
			looper.quitSafely();
		}
	}
}
