/*
 * Encodes raw PCM frames into a WAV file on disk through WaveAudioWriter. onStartEncoder builds
 * the writer from the config and moves to ENCODING; encodeFrame appends each frame's bytes until
 * it receives the AudioBuffer.EMPTY sentinel. That sentinel, which onStopEncoder sends, finalizes
 * the header, reports the file and its validity, and asks the work thread to quit. The
 * writeStarted flag is shared between frames so the start notice is sent once.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;

import java.util.concurrent.atomic.AtomicBoolean;

public class PCMEncoder extends BaseEncoder {

    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String TAG = "PCMEncoder";

    private WaveAudioWriter waveWriter;
    private final AtomicBoolean writeStarted = new AtomicBoolean(false);

    @Override
    public void onStartEncoder() {
        if (PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "59a51538133d6e76793e6838021ba4b6") != null) {
            return;
        }
        Logger.d(TAG, "handlePrepare() called");
        try {
            // If construction or any setter throws, state becomes ERROR and the error is reported
            // with the message; the header settings must be applied here because finish() builds
            // the header from them.
            waveWriter = new WaveAudioWriter(config.getOutputPath());
            waveWriter.setSampleRate(config.getSampleRate());
            waveWriter.setBitDepth(config.getBitsPerSample());
            waveWriter.setChannelCount(config.getChannelCount());
            waveWriter.setSampleFormat(config.getSampleFormat());
            this.state = EncoderState.ENCODING;
        } catch (Exception e) {
            this.state = EncoderState.ERROR;
            e.printStackTrace();
            Logger.e(TAG, "WaveAudioWriter init error ", e);
            notifyError(130006, e.getMessage());
        }
    }

    @Override
    public void onStopEncoder() {
        if (PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "027c62e1849e9b2eeef940515798c813") != null) {
            return;
        }
        Logger.d(TAG, "handleStop() called");
        encodeFrame(AudioBuffer.EMPTY);
    }

    @Override
    public void encodeFrame(AudioBuffer frame) {
        if (PatchProxy.proxy(new Object[]{frame}, this, changeQuickRedirect, false, "d7f56814324c365d1d031193938740bf") != null) {
            return;
        }
        // Proceeds for ENCODING and any state declared after it in EncoderState; frames arriving
        // in earlier states are dropped but still recycled below.
        if (this.state.compareTo(EncoderState.ENCODING) >= 0) {
            if (frame != AudioBuffer.EMPTY) {
                // compareAndSet lets only the first written frame send ENCODE_STARTED, even if
                // several frames race.
                if (writeStarted.compareAndSet(false, true)) {
                    notifyInfo(ErrorCodes.ENCODE_STARTED, "");
                }
                waveWriter.writeBytes(frame.data, frame.useSize);
            } else {
                // 收到空帧表示结束，回填wav头
                state = EncoderState.STOPPED;
                // finish() both writes the header and closes the file, so the size check below
                // reads the final on-disk length.
                try {
                    waveWriter.finish();
                    notifyInfo(130003, config.getOutputPath());
                    // 文件大小需超过44字节的wav头才算有效
                    if (waveWriter.getFileSize() > 44) {
                        notifyFinished(true, config.getOutputPath());
                    } else {
                        state = EncoderState.ERROR;
                        String errorMessage = "audioFileSize = " + waveWriter.getFileSize();
                        notifyError(130007, errorMessage);
                    }
                } catch (Exception e) {
                    state = EncoderState.ERROR;
                    e.printStackTrace();
                    notifyError(130008, e.getMessage());
                } finally {
                    // Runs whether finishing succeeded, failed the size check or threw, so the
                    // work thread is always asked to stop after the end frame.
                    workThread.quitSafely();
                }
            }
        }

        // Every frame is handed back for reuse once handled, including frames skipped because the
        // state check failed.
        AudioBuffer.recycle(frame);
    }
}
