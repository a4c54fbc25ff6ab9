/*
 * Feeds PCM the way the native hook does, by writing into NativeHacker's static direct buffer and
 * calling notifyHandleByteBuffer, and checks that it ends up in a WAV file or in AAC in MP4.
 * record pushes the frames, waits for the started info, then stops the encoder and waits for the
 * finished callback. await idles the main looper between polls, because info events must arrive on
 * the main thread. The listener and buffer are static on NativeHacker, so tearDown clears them
 * after each test.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.bytedance.ttgame.audio.NativeHacker;

import jaldalix.device.Device;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** PCM handed to Java as the native hook does, encoded to WAV and to AAC in MP4. */
@RunWith(RobolectricTestRunner.class)
public class AudioEncodingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callback events as strings, in the order they arrived; await and the assertions search this
     * list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each test sets this before record registers it, and tearDown unregisters it.
     */
    private EncoderListener listener;

    private final EncoderCallback callback = new EncoderCallback() {
        @Override
        public void onInfo(int source, Object info) {
            // An info delivered off the main thread fails the test.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            events.add("info " + source);
        }

        @Override
        public void onFinished(boolean success, String outFile) {
            events.add("finished " + success + " " + outFile);
        }

        @Override
        public void onError(int errCode, String message) {
            events.add("error " + errCode);
        }
    };

    @After
    public void tearDown() {
        NativeHacker.unregisterCallback(listener);
        NativeHacker.directByteBuffer = null;
    }

    /** Feeds frames of 480 stereo 16-bit samples at 44.1 kHz on track 7, then stops the encoder. */
    private void record(BaseEncoder encoder, int frames) throws Exception {
        NativeHacker.registerCallback(listener);
        // 409600 bytes is far more than one frame of 480 × 2 × 2 = 1920 bytes.
        NativeHacker.directByteBuffer = ByteBuffer.allocateDirect(409600).order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames; i++) {
            // Resets the position, so each frame is written from offset 0.
            NativeHacker.directByteBuffer.clear();
            for (int s = 0; s < 480 * 2; s++) {
                // Values differ by frame and by sample; with five frames the largest is 4 × 100 +
                // 959 = 1359, well inside the short range.
                NativeHacker.directByteBuffer.putShort((short) (i * 100 + s));
            }
            NativeHacker.notifyHandleByteBuffer(44100, 2, 2, 480, 1, 7L, 0L);
            // Another track's data is dropped while track 7 holds the encoder.
            NativeHacker.notifyHandleByteBuffer(44100, 2, 2, 480, 1, 8L, 0L);
            // Spaces the frames 5 ms apart.
            Thread.sleep(5);
        }
        // Frames still queued when recording stops are dropped, so the stop waits for the first.
        await("info " + ErrorCodes.ENCODE_STARTED);
        encoder.onRecordingChanged(false);
        // Waits for the finished callback, so the file is complete before it is read.
        await("finished");
    }

    private void await(String event) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, which is about 5 seconds, and then returns without
        // failing; the caller's assertions report the missing event.
        for (int i = 0; i < 500 && !events.toString().contains(event); i++) {
            Thread.sleep(10);
            // Runs the tasks posted to the main looper, which is where info events are delivered.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void pcmFromTheHookBecomesAWaveFileWithItsFormatInTheHeader() throws Exception {
        String path = new File(folder.getRoot(), "a/clip.wav").getPath();
        assertTrue(FileUtils.prepareFile(path));
        PCMEncoder encoder = new PCMEncoder();
        listener = RawDataCallbackProxy.createFileListener(path, encoder, callback);

        record(encoder, 5);

        assertTrue(events.toString(), events.contains("finished true " + path));
        // The info with source 130001 must come before every other event.
        assertEquals("info 130001", events.get(0));
        try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
            // 44 header bytes plus five frames of 1920 bytes gives 9644; if the track 8 frames
            // were written, the file would be longer.
            assertEquals(44 + 5 * 1920, wav.length());
            byte[] header = new byte[44];
            wav.readFully(header);
            ByteBuffer le = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // WAV header offsets: 22 holds channels, 24 the sample rate, 28 the byte rate (44100 ×
            // 2 × 2 = 176400), 34 the bits per sample and 40 the data length.
            assertEquals(2, le.getShort(22));
            assertEquals(44100, le.getInt(24));
            assertEquals(44100 * 2 * 2, le.getInt(28));
            assertEquals(16, le.getShort(34));
            assertEquals(5 * 1920, le.getInt(40));
        }
    }

    @Test
    public void pcmFromTheHookBecomesAacInMp4ThroughBothEncoders() throws Exception {
        Device.install();
        // Runs the same recording through the synchronous and the asynchronous encoder, each into
        // its own file.
        for (boolean sync : new boolean[] {true, false}) {
            events.clear();
            String path = new File(folder.getRoot(), sync + ".mp4").getPath();
            MediaMuxerWrapper.MuxerWrapperFactory factory = MediaMuxerWrapper::new;
            AacEncoder encoder = sync ? new SyncAacEncoder(factory) : new ASyncAacEncoder(factory);
            listener = RawDataCallbackProxy.createListener(262144, 1, path, encoder, callback);

            record(encoder, 5);

            assertTrue(sync + " " + events, events.contains("finished true " + path));
            assertTrue(events.contains("info " + ErrorCodes.ENCODE_STARTED));
            assertTrue(new File(path).length() > 0);
            // Unregisters before the next pass replaces listener; tearDown handles the last one.
            NativeHacker.unregisterCallback(listener);
        }
    }

    @Test
    public void frameTimestampsKeepCountingPastHalfAnHour() {
        SyncAacEncoder encoder = new SyncAacEncoder();
        // 176400 bytes per second, the rate of 44.1 kHz 16-bit stereo.
        encoder.bytesPerSecond = 44100 * 2 * 2;
        // Forty minutes is 423,360,000 bytes; the expected 2,400,000,000 µs is above
        // Integer.MAX_VALUE, so the test fails if the time is computed in int.
        encoder.encodedBytes = encoder.bytesPerSecond * 40 * 60;
        assertEquals(40 * 60 * 1000000L, encoder.getSampleTimeUs());
    }
}
