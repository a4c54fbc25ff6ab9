/*
 * Encodes PCM audio to AAC with MediaCodec in synchronous mode on the caller's thread.
 * onStartEncoder starts the codec and caches its input and output buffer arrays. Each encodeFrame
 * call then loops: it dequeues an input buffer, copies the PCM in and drains output through
 * writeOutputs into the muxer, until the frame is queued or end of stream has been seen.
 * AudioBuffer.EMPTY marks end of stream; once the codec echoes EOS, encodeFrame releases the
 * encoder. eosReceived and bufferInfo are shared state between encodeFrame and writeOutputs.
 */
package jaldalix.optional.screenrecord;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.bytedance.ttgame.audio.AudioHook;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncAacEncoder extends AacEncoder {

	private static final String TAG = "SyncAACEncoder";
	/**
	 * Passed to dequeueInputBuffer, which counts in microseconds, so each input wait is 100 µs
	 * rather than 100 ms.
	 */
	protected static final int BUFFER_TIMEOUT_MS = 100;
	public static ChangeQuickRedirect changeQuickRedirect;
	private final AtomicBoolean startNotified = new AtomicBoolean(false);
	/**
	 * Used as the microsecond timeout for dequeueOutputBuffer, so output polling also waits 100
	 * µs.
	 */
	private long dequeueTimeoutUs = BUFFER_TIMEOUT_MS;
	private ByteBuffer[] inputBuffers;
	/**
	 * Indexed by the codec's output index; replaced whenever the codec reports
	 * INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	private ByteBuffer[] outputBuffers;
	/**
	 * One instance is reused for every dequeueOutputBuffer call, and writeOutputs reads the
	 * codec's size and flags from it.
	 */
	private MediaCodec.BufferInfo bufferInfo;

	public SyncAacEncoder() {
	}

	public SyncAacEncoder(MediaMuxerWrapper.MuxerWrapperFactory factory) {
		super(
				(MediaMuxerWrapper.MuxerWrapperFactory) ZeusTransformUtils.wrapperContextForParams(factory,
						MediaMuxerWrapper.MuxerWrapperFactory.class, "jaldalix.plugin.screenrecord"));
	}

	public SyncAacEncoder(String filePath) {
		super(filePath);
	}

	public SyncAacEncoder(MediaMuxerWrapper outputMuxer) {
		super(outputMuxer);
	}

	/**
	 * 准备边录边编，准备工作
	 */
	@Override
	public void onStartEncoder() {
		if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "55734d096c956aae399b7d63174653ab")
				!= null) {
			return;
		}
		super.onStartEncoder();
		try {
			// Reset so the encode loop and writeOutputs work again for a new session after an
			// earlier end of stream.
			eosReceived = false;
			bufferInfo = new MediaCodec.BufferInfo();
			Logger.d(TAG, "media codec start");
			codec.start();
			//获取编码所需的输入byteBuffer,输出byteBuffer数组
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
			// ENCODING is set only after start and both buffer arrays succeed, so encodeFrame
			// ignores data before then.
			state = BaseEncoder.EncoderState.ENCODING;
		} catch (Exception e) {
			state = BaseEncoder.EncoderState.ERROR;
			e.printStackTrace();
			Logger.e(TAG, "handlePrepare() MediaCodec error ", e);
			notifyError(ErrorCodes.PREPARE_FAILED, e.getMessage());
		}

	}

	@Override
	public void encodeFrame(AudioBuffer buffer) {
		if (PatchProxy.proxy(new Object[]{buffer}, this, changeQuickRedirect, false, "b2e39ecc82d1f3463c125baa171344fb")
				!= null) {
			return;
		}
		// Only the shared EMPTY sentinel is sent as end of stream.
		final boolean isEndOfStream = buffer == AudioBuffer.EMPTY;
		if (state.compareTo(BaseEncoder.EncoderState.ENCODING) >= 0) {
			// Data with presentationTimeUs -1, or arriving while ElapsedTimer runs, is dropped
			// rather than encoded.
			if (!isEndOfStream && (buffer.presentationTimeUs == -1 ||
					ElapsedTimer.isRunning())) {
				if (AudioHook.isDebug()) {
					Logger.d(TAG, "handleEncode: SUSPEND, drop audio");
				}
			} else {
				// Also fires when the end marker is the first buffer accepted, because that path
				// takes this branch too.
				if (startNotified.compareAndSet(false, true)) {
					notifyInfo(ErrorCodes.ENCODE_STARTED, "");
				}

				boolean queued = false;
				// Each pass drains output after trying input, so the codec can free input buffers.
				// A frame therefore keeps retrying until it is queued, or until EOS has been seen.
				while (!queued && !eosReceived) {
					//同步MediaCodec从对应的输入队列中获取输入byteBuffer的索引，超时时间100us
					int inputBufferIndex = codec.dequeueInputBuffer(BUFFER_TIMEOUT_MS);
					if (inputBufferIndex >= 0) {
						//如果走到这里就说明需要编码的数据来了
						if (isEndOfStream) {
							Logger.d(TAG, "send EOS to encoder");
							// 走到这里就说明需要编码的数据已经全部拿出来进行编码计算了，可以发送结束符了
							codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						} else {
							if (((AacEncoderConfig) ZeusTransformUtils.preCheckCast(config,
									AacEncoderConfig.class, "jaldalix.plugin.screenrecord"))
									.getTimeSource() == AacEncoderConfig.TIME_SOURCE_FRAMES) {
								buffer.presentationTimeUs = getSampleTimeUs();
							}

							//将PCM数据传入编码器
							final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
							((Buffer) inputBuffer).clear();
							inputBuffer.put(buffer.data, 0, buffer.useSize);
							codec.queueInputBuffer(inputBufferIndex, 0,
									buffer.useSize, buffer.presentationTimeUs, 0);

							encodedBytes += buffer.useSize;
						}
						// Ends the loop once this pass's output drain finishes.
						queued = true;
					} else {
						// no input buffer free yet, try again
						Logger.d(TAG, "inputBuffer not available");
					}
					//从编码器取出编码数据,并进行合成
					writeOutputs(isEndOfStream);
				}
			}
		}
		//记得要回收掉
		if (!isEndOfStream) {
			// The shared EMPTY marker is never recycled. Any other buffer is recycled whether it
			// was encoded, dropped or arrived before ENCODING.
			AudioBuffer.recycle(buffer);
		}

		// Release happens only when the end marker was passed and writeOutputs has seen the
		// codec's EOS flag.
		if (isEndOfStream && eosReceived) {
			release(true);
		}
	}

	/**
	 * With end false, draining stops as soon as the codec has nothing ready. With end true it
	 * keeps polling through INFO_TRY_AGAIN_LATER until the EOS buffer, a refused track or an
	 * unexpected index ends the loop.
	 */
	private void writeOutputs(boolean end) {
		if (PatchProxy.proxy(new Object[]{new Byte(end ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false,
				"5fdc4ce6431b832942e7be838de9ebbc") != null) {
			return;
		}
		// After EOS nothing more can come out of the codec.
		if (eosReceived) {
			return;
		}

		while (true) {
			// Zeroing the shared info keeps a size or flags from the previous buffer from being
			// read again.
			MediaCodec.BufferInfo audioOut = bufferInfo;
			//预先设置大小为0
			audioOut.set(0, 0, 0, 0);

			//同步MediaCodec，获取输出队列的索引，输出格式为ByteBuffer
			int outputBufferIndex = codec.dequeueOutputBuffer(audioOut, dequeueTimeoutUs);
			// Data is written only once the track is added and the muxer is started; otherwise it
			// is dropped, but the buffer is still released.
			if (outputBufferIndex >= 0) {
				// 混合器已启动且音轨已添加时才写入数据
				if (muxer.ensureStarted() && lastOutputIndex >= 0) {
					//需要将codec_config的size设置为0
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						Logger.d(TAG, "receive codec config, size:" + bufferInfo.size);
						// A zero size makes the write below skip the codec config buffer.
						bufferInfo.size = 0;
					}
					//如果缓冲区中有数据，写入混合器
					if (bufferInfo.size != 0) {
						final ByteBuffer outStream = outputBuffers[outputBufferIndex];
						//调整ByteBuffer的位置,并设置编码数据的有效位置
						((Buffer) outStream).position(bufferInfo.offset);
						((Buffer) outStream).limit(bufferInfo.offset + bufferInfo.size);

						muxer.writeSampleData(lastOutputIndex, outStream, bufferInfo);
					}
				}

				// return buffer to encoder
				codec.releaseOutputBuffer(outputBufferIndex, false);
				// EOS ends draining for good, and eosReceived stops the retry loop in encodeFrame.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Logger.d(TAG, "writeOutputs: received audio eos");
					eosReceived = true;
					break;
				}
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// output format changed: add the audio track
				MediaFormat audioOutputFormat = codec.getOutputFormat();
				// A negative track index means the muxer refused the track, so draining stops.
				lastOutputIndex = muxer.addTrack(audioOutputFormat);
				// A non-negative index both enables writing and lets the muxer try to start now
				// that this track exists.
				if (lastOutputIndex >= 0) {
					muxer.ensureStarted();
					Logger.d(TAG, "out media format:" + audioOutputFormat);
				} else {
					Logger.w(TAG, "media muxer has been start!");
					break;
				}

			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// only expected before the muxer is started
				if (muxer.isStarted()) {
					Logger.e(TAG, "Output buffer index changed twice");
				}
				// The old array is stale; draining goes on with the new one.
				outputBuffers = codec.getOutputBuffers();
			} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// At end of stream the loop busy-polls until EOS appears, instead of returning to
				// fetch more input.
				if (end) {
					continue;
				} else {
					break;
				}
			} else {
				// Any other negative index is not handled, so draining stops for this call.
				Logger.e(TAG, "exception state");
				break;
			}
		}
	}


}
