/*
 * Encodes PCM audio to AAC with MediaCodec in asynchronous callback mode. encodeFrame queues
 * incoming AudioBuffers while the state is ENCODING or later in the enum order. The codec
 * callbacks run on workHandler: each free input buffer takes one item from that queue and copies
 * it in. Encoded output goes to the muxer once onOutputFormatChanged has added a track.
 * AudioBuffer.EMPTY marks end of stream; when the codec echoes the EOS flag, the encoder releases
 * itself from the callback thread. onStartEncoder must run before any frame is accepted, because
 * it installs the callbacks, starts the codec and sets ENCODING.
 */
package jaldalix.optional.screenrecord;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.bytedance.ttgame.audio.AudioHook;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ASyncAacEncoder extends AacEncoder {

	private static final String TAG = "ASyncAACEncoder";
	public static ChangeQuickRedirect changeQuickRedirect;
	/**
	 * Written by encodeFrame on the caller's thread and drained by onInputBufferAvailable on the
	 * callback thread, so the two sides meet only through this blocking queue.
	 */
	protected AudioDataQueue<AudioBuffer> dataQueue = new AudioDataQueue<AudioBuffer>();

	/**
	 * Makes sure ENCODE_STARTED is reported at most once, on the first real audio buffer copied
	 * into the codec.
	 */
	private final AtomicBoolean startNotified = new AtomicBoolean(false);

	public ASyncAacEncoder() {
	}

	public ASyncAacEncoder(MediaMuxerWrapper.MuxerWrapperFactory factory) {
		super(
				(MediaMuxerWrapper.MuxerWrapperFactory) ZeusTransformUtils.wrapperContextForParams(factory,
						MediaMuxerWrapper.MuxerWrapperFactory.class, "jaldalix.plugin.screenrecord"));
	}

	public ASyncAacEncoder(MediaMuxerWrapper outputMuxer) {
		super(outputMuxer);
	}

	/**
	 * 准备边录边编，准备工作
	 */
	@Override
	public void onStartEncoder() {
		// A non-null PatchProxy result means a patch handled the call, so the body below is
		// skipped; every method here opens with the same guard.
		if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "accef833abd52a9df416eee3eb93187e")
				!= null) {
			return;
		}
		super.onStartEncoder();
		try {
			codec.setCallback(new MediaCodec.Callback() {
				public static ChangeQuickRedirect changeQuickRedirect;
				// Lives in the callback instance, so each onStartEncoder call begins again with
				// zero tolerated transient errors.
				int errorRetryCount;

				@Override
				public void onInputBufferAvailable(MediaCodec codec,
												   int inputBufferIndex) {
					if (PatchProxy.proxy(new Object[]{codec, new Integer(inputBufferIndex)}, this, changeQuickRedirect,
							false, "f7a669ac852e11f938258e4442d48abd") != null) {
						return;
					}
					if (autoStart && AudioHook.isDebug()) {
						Logger.d(TAG,
								"onInputBufferAvailable() called with: inputBufferIndex = [" +
										inputBufferIndex + "]");
					}

					// 从pcm 队列中取出pcm 数据
					AudioBuffer buffer = state == BaseEncoder.EncoderState.ENCODING ?
							(AudioBuffer) ZeusTransformUtils.preCheckCast(dataQueue.take(),
									AudioBuffer.class,
									"jaldalix.plugin.screenrecord") : AudioBuffer.EMPTY;
					// take returns null when nothing arrives within 100 ms or the wait is
					// interrupted. Queuing an empty input without flags hands the index back to
					// the codec so it can offer it again. When the state is not ENCODING, EMPTY is
					// used without waiting at all.
					if (buffer == null) {
						Logger.d(TAG, "audioBuffer is null, send 0 to encoder");
						codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, 0);
						return;
					}
					// EMPTY arrives either from encodeFrame as the end marker or because the state
					// has left ENCODING (for example after onError set ERROR); both cases send
					// EOS.
					if (buffer == AudioBuffer.EMPTY) {
						Logger.d(TAG, "send EOS to encoder");
						codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					} else {
						if (startNotified.compareAndSet(false, true)) {
							notifyInfo(ErrorCodes.ENCODE_STARTED, "");
						}
						// With TIME_SOURCE_FRAMES the caller's timestamp is replaced by
						// getSampleTimeUs; any other time source keeps buffer.presentationTimeUs
						// as given.
						if (((AacEncoderConfig) ZeusTransformUtils.preCheckCast(config,
								AacEncoderConfig.class, "jaldalix.plugin.screenrecord"))
								.getTimeSource() == AacEncoderConfig.TIME_SOURCE_FRAMES) {
							buffer.presentationTimeUs = getSampleTimeUs();
						}

						// Clearing sets position 0 and limit to capacity, so the copy starts at
						// the front; exactly useSize bytes are copied and declared to the codec.
						final ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
						((Buffer) inputBuffer).clear();
						inputBuffer.put(buffer.data, 0, buffer.useSize);
						codec.queueInputBuffer(inputBufferIndex, 0, buffer.useSize,
								buffer.presentationTimeUs, 0);

						// Counts PCM bytes fed to the codec, not AAC bytes produced.
						encodedBytes += buffer.useSize;
					}
					//记得要回收掉
					AudioBuffer.recycle(buffer);
				}

				@Override
				public void onOutputBufferAvailable(MediaCodec codec,
													int outputBufferIndex,
													MediaCodec.BufferInfo info) {
					if (PatchProxy.proxy(new Object[]{codec, new Integer(outputBufferIndex), info}, this,
							changeQuickRedirect, false, "55e87af968708b270dd676cc92658753") != null) {
						return;
					}
					if (autoStart && AudioHook.isDebug()) {
						Logger.d(TAG,
								"onOutputBufferAvailable() called with, outputBufferIndex=" +
										+outputBufferIndex);
					}

					// Output is written only after the track exists and the muxer reports started;
					// earlier output is dropped but still released below.
					if (muxer.ensureStarted() && lastOutputIndex >= 0) {
						//需要将codec_config的size设置为0
						if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							Logger.d(TAG, "receive codec config, size:" + info.size);
							// A zero size makes the write below skip the codec config buffer.
							info.size = 0;
						}
						//如果缓冲区中有数据，写入混合器
						if (info.size != 0) {
							//拿到编码后的ByteBuffer
							ByteBuffer encodedData = codec.getOutputBuffer(outputBufferIndex);
							//重置指针，确定Buffer的读取范围
							((Buffer) encodedData).position(info.offset);
							((Buffer) encodedData).limit(info.offset + info.size);
							//将编码数据 写入文件
							muxer.writeSampleData(lastOutputIndex, encodedData, info);
						}

					}
					// Every output buffer goes back to the codec whether written or not; otherwise
					// the codec would run out of output buffers.
					codec.releaseOutputBuffer(outputBufferIndex, false);
					// EOS releases the encoder from the callback thread. release also clears
					// dataQueue.
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Logger.d(TAG, "writeOutputs: received audio eos");
						// Set before release(true), which through the override below also clears
						// dataQueue.
						eosReceived = true;
						//走到这里表明已经接收到结束编码的标志了，可以释放编码器了
						release(true);
					}

				}

				@Override
				public void onError(MediaCodec codec,
									MediaCodec.CodecException e) {
					if (PatchProxy.proxy(new Object[]{codec, e}, this, changeQuickRedirect, false,
							"100dbaf5abe6d0ba1d45b99f27054a1a") != null) {
						return;
					}
					String errorMsg = "MediaCodec onError: isTransient = " + e.isTransient()
							+ " , isRecoverable = " + e.isRecoverable() + " , mediaErrorCode = " +
							e.getErrorCode();
					Logger.e(TAG, errorMsg, e);
					// Transient errors are tolerated while the count is below 3. The first three
					// are absorbed; the fourth, or any non-transient error, sets ERROR, so later
					// input callbacks send EOS.
					if (errorRetryCount < 3 && e.isTransient()) {
						// A transient issue occurred, tolerated up to 3 times
						errorRetryCount++;
					} else {
						state = BaseEncoder.EncoderState.ERROR;
						notifyError(ErrorCodes.CODEC_ERROR, errorMsg);
					}

				}

				@Override
				public void onOutputFormatChanged(MediaCodec codec,
												  MediaFormat format) {
					if (PatchProxy.proxy(new Object[]{codec, format}, this, changeQuickRedirect, false,
							"8db72a2c8e3c873745ffc8ee72eeaba9") != null) {
						return;
					}
					// A negative lastOutputIndex means no track yet. If addTrack also returns a
					// negative index, a later format change can try again, and output is not
					// written meanwhile.
					if (lastOutputIndex < 0) {
						mediaFormat = format;
						//向mediaMuxer添加音轨
						lastOutputIndex = muxer.addTrack(format);
						if (lastOutputIndex >= 0) {
							Logger.d(TAG, "output media format:" + format);
							muxer.ensureStarted();
						} else {
							Logger.w(TAG, "media muxer has been start!");
						}
					} else {
						Logger.e(TAG,
								"onOutputFormatChanged: change twice ! first: " +
										mediaFormat + ", second: " + format);
					}
				}
			}, workHandler);

			// ENCODING is set only after start succeeds, so encodeFrame does not queue data for a
			// codec that never started.
			codec.start();
			state = BaseEncoder.EncoderState.ENCODING;
		} catch (Exception e) {
			// Any failure while setting callbacks or starting leaves the state at ERROR and
			// reports PREPARE_FAILED with the stack trace.
			state = BaseEncoder.EncoderState.ERROR;
			e.printStackTrace();
			Logger.e(TAG, "handlePrepare error: ", e);
			notifyError(ErrorCodes.PREPARE_FAILED, "handlePrepare error: " +
					Logger.stackTraceOf(e));
		}
	}

	@Override
	public void encodeFrame(AudioBuffer buffer) {
		if (PatchProxy.proxy(new Object[]{buffer}, this, changeQuickRedirect, false, "a2df5966549cb569f23ef6c8277106f1")
				!= null) {
			return;
		}
		// Buffers, EMPTY included, are queued only from ENCODING on in the enum order; earlier
		// ones are recycled, so an end marker sent before start is dropped too.
		if (state.compareTo(BaseEncoder.EncoderState.ENCODING) >= 0) {
			if (buffer == AudioBuffer.EMPTY) {
				Logger.d(TAG, "add eos to data queue");
			}

			dataQueue.add(buffer);
		} else {
			//走到这里表明状态尚未进入编码阶段，直接回收此数据
			AudioBuffer.recycle(buffer);
		}

	}

	@Override
	public void release(boolean retriedForEos) {
		if (PatchProxy.proxy(new Object[]{new Byte(retriedForEos ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect,
				false, "68846c28a7a609d2003a649e9ce3aee8") != null) {
			return;
		}
		// Pending buffers left in the queue are dropped after the superclass release.
		super.release(retriedForEos);
		dataQueue.release();
	}

	/**
	 * 音频数据队列，写入录制数据，编码时从中取出
	 */
	public static class AudioDataQueue<T> {
		public static ChangeQuickRedirect changeQuickRedirect;
		/**
		 * 音频数据队列的数据
		 */
		BlockingQueue<T> queue = new LinkedBlockingQueue<T>();

		/**
		 * 将录制数据添加到队列里
		 */
		public void add(T buffer) {
			if (PatchProxy.proxy(new Object[]{buffer}, this, changeQuickRedirect, false,
					"9d9bcd234e3ee5f212a7529bc2328a99") != null) {
				return;
			}
			// The LinkedBlockingQueue is unbounded, so offer does not block or reject a non-null
			// buffer.
			queue.offer(buffer);
		}

		/**
		 * 从队列里得到数据
		 */
		public T take() {
			PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
					"cae694ce431929dace61f793d71fbab8");
			if (result != null) {
				return (T) result.result;
			}
			try {
				// Waits at most 100 ms and returns null on timeout or interruption; the input
				// callback turns null into an empty input.
				return queue.poll(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * 释放队列
		 */
		public void release() {
			if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
					"e6fd7212c80d1edfa538ac125f4c9fe7") != null) {
				return;
			}
			queue.clear();
		}
	}

}
