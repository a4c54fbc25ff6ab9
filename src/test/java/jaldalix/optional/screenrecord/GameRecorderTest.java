/*
 * Tests GameRecorder under Robolectric, where its native libraries cannot load. init fails but
 * still leaves an instance, and a video start fails with -104 and stops the capture. Audio starts
 * are refused and reported to the listener. With AudioHook's redirect standing in for the hook,
 * audio sessions start and stop. RecordingMonitor, registered with GameCapture, collects the
 * metric events and logs that the assertions read. tearDown removes it and releases GameCapture's
 * shared instance.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.audio.AudioHook;
import com.bytedance.ttgame.record.UlienAudioError;
import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.record.video.UlienError;
import com.bytedance.ttgame.record.video.UlienEvent;
import com.bytedance.ttgame.record.video.codec.Quality;
import com.meituan.robust.ChangeQuickRedirect;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The in-game recorder on a host without its native hook libraries. */
@RunWith(RobolectricTestRunner.class)
public class GameRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final RecordingMonitor monitor = new RecordingMonitor();
    /**
     * Filled only by onError; the other listener callbacks do nothing.
     */
    private final List<UlienError> errors = new ArrayList<>();
    private final RecordListener listener = new RecordListener() {
        @Override
        public void onEvent(UlienEvent event) {
        }

        @Override
        public void onError(UlienError error) {
            errors.add(error);
        }

        @Override
        public void onStatusChanged(RecordOutcome outcome) {
        }
    };

    @After
    public void tearDown() {
        GameCapture.removeMonitor(monitor);
        GameCapture.inst().release();
    }

    /**
     * Each mode writes to its own file, named after the mode, in the temporary folder.
     */
    private RecordConfig config(RecordMode mode) {
        return new RecordConfig.Builder().setRecordMode(mode).setCaptureQuality(Quality.Middle)
                .setOutputPath(new File(folder.getRoot(), mode + ".mp4").getPath())
                .setCallback(listener).build();
    }

    @Test
    public void sessionsOfEachModeStopWhereTheMissingHooksStopThem() throws Exception {
        // init returns false here, yet getInstance still returns a recorder.
        assertFalse(GameRecorder.init(RuntimeEnvironment.getApplication()));
        GameRecorder recorder = GameRecorder.getInstance();
        assertNotNull(recorder);
        GameCapture.setMonitor(monitor);

        // Video: -104, ulien_video could not be loaded; the error stops the capture, so nothing records.
        recorder.startRecording(config(RecordMode.VIDEO_ONLY));
        // Runs the posted tasks, so the start's events and errors exist before they are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(-104, monitor.event("ulien_native_start").getJSONObject("category").getInt("result"));
        assertEquals(-104, monitor.log("CaptureListenerOnError").optInt("code"));
        assertEquals("Middle", monitor.event("ulien_start_capture").getJSONObject("category").optString("encode_quality"));
        assertTrue(GameCapture.inst().isStopped());
        assertFalse(recorder.isRecording());
        // The video failure reaches the monitor but not the listener.
        assertTrue(errors.isEmpty());
        // Pause, resume and stop with no session running; the last assertion expects these three
        // logs in a row.
        recorder.pauseRecording();
        recorder.resumeRecording();
        recorder.stopRecording();

        // Audio: the hook was never set up, so its start is refused and reported.
        for (RecordMode mode : new RecordMode[] {RecordMode.AUDIO_ONLY, RecordMode.VIDEO_FIRST}) {
            errors.clear();
            recorder.startRecording(config(mode));
            ShadowLooper.idleMainLooper();
            assertEquals(1, errors.size());
            assertTrue(errors.get(0) instanceof UlienAudioError);
            // A refused audio start carries a non-zero code.
            assertTrue(errors.get(0).code != 0);
            assertFalse(recorder.isRecording());
        }

        // With a working audio hook standing in, each capture runs from its start to its stop. A
        // second audio start while one runs leaves none running after the stop.
        Set<Object> running = new HashSet<>();
        // Replaces every AudioHook call whose only argument is an EncoderListener.
        AudioHook.changeQuickRedirect = new ChangeQuickRedirect() {
            public boolean isSupport(String methodId, Object[] args) {
                return args.length == 1 && args[0] instanceof EncoderListener;
            }

            // Toggles membership: a listener not yet in the set is added and answers 0, and one
            // already in it is removed and answers true, so the set ends empty only if each start
            // is matched by a stop.
            public Object accessDispatch(String methodId, Object[] args, Object target) {
                // A start answers 0 and a stop true, as the hook does.
                return running.add(args[0]) ? (Object) 0 : (Object) running.remove(args[0]);
            }
        };
        try {
            recorder.startRecording(config(RecordMode.AUDIO_ONLY));
            // A second audio start while the first is still running.
            recorder.startRecording(config(RecordMode.AUDIO_ONLY));
            recorder.stopRecording();
        } finally {
            // The redirect is static, so it is cleared even when an assertion fails.
            AudioHook.changeQuickRedirect = null;
        }
        assertTrue(running.isEmpty());
        recorder.release();
        // The event_name of every common log, in order.
        List<String> reported = monitor.logs.stream().map(log -> log.optString("event_name")).collect(Collectors.toList());
        // Finds the first pause log and requires the resume and stop logs right after it.
        assertEquals(List.of("ulien_recorder_pause_recording", "ulien_recorder_resume_recording",
                "ulien_recorder_stop_recording"), reported.subList(reported.indexOf("ulien_recorder_pause_recording"),
                reported.indexOf("ulien_recorder_pause_recording") + 3));
    }
}
