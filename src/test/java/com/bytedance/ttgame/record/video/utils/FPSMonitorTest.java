/*
 * Checks four things: FPSMonitor's frame pacing against a target rate, the jank statistics it
 * reports through MonitorManager, FrameRingRatioRecord's sections of hit counts, and how settings
 * JSON updates static fields of FPSMonitor and SettingsManager. Time moves only through
 * ShadowSystemClock, so every gap is exact. Tests that change the global monitor or the static
 * settings restore them in finally blocks, so later tests start from the defaults.
 */
package com.bytedance.ttgame.record.video.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.VFrameRate;

import jaldalix.optional.screenrecord.CodecUtils;
import jaldalix.optional.screenrecord.MonitorManager;
import jaldalix.optional.screenrecord.RecordingMonitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The package is instrumented so that FPSMonitor's System.nanoTime follows the test clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.ttgame.record.video.utils")
public class FPSMonitorTest {

    /**
     * Calls onFrameReceive once at the current time and then once after each gap. It writes x for
     * a kept frame and . for a dropped one.
     */
    private static String pace(FPSMonitor monitor, long... gapsMs) {
        StringBuilder kept = new StringBuilder();
        kept.append(monitor.onFrameReceive() ? 'x' : '.');
        for (long gap : gapsMs) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(gap));
            kept.append(monitor.onFrameReceive() ? 'x' : '.');
        }
        return kept.toString();
    }

    @Test
    public void captureRateIsPacedBelowTheGameRate() {
        // Frames arrive at 0, 16, 32 … 128 ms. At 30 fps the minimum spacing is about 22.2 ms, so
        // 16 is dropped, 32 is kept, 48 is dropped (only 16 ms after 32), and so on.
        long[] sixtyFps = {16, 16, 16, 16, 16, 16, 16, 16};
        // 30 fps with 15 fps of headroom keeps frames at least 1000 / 45 ms apart.
        assertEquals("x.x.x.x.x", pace(new FPSMonitor(VFrameRate.FPS_30), sixtyFps));
        // GAME_ORIGINAL keeps every frame. In the 20 fps case below, the frames at 0, 64 and 128
        // ms are each the first one at least 50 ms after the last kept frame.
        assertEquals("xxxxxxxxx", pace(new FPSMonitor(VFrameRate.GAME_ORIGINAL), sixtyFps));
        // 20 fps without headroom: 50 ms apart.
        assertEquals("x...x...x", pace(new FPSMonitor(VFrameRate.customize(20, -5)), sixtyFps));
    }

    @Test
    public void statisticsCountJanksAgainstTheRecentFramePace() throws Exception {
        RecordingMonitor recording = new RecordingMonitor();
        // The recording monitor is installed globally and removed in finally, so it does not
        // collect events from other tests.
        MonitorManager.getInstance().setMonitorImpl(recording);
        try {
            FPSMonitor monitor = new FPSMonitor(VFrameRate.GAME_ORIGINAL);
            // A 90 ms stall is a small jank, a 130 ms one is small and big.
            pace(monitor, 16, 16, 16, 16, 16, 90, 130);
            monitor.reportStatistics();
        } finally {
            MonitorManager.getInstance().removeMonitor(recording);
        }
        JSONObject metrics = recording.event("ulien_video_capture_fps").getJSONObject("metrics");
        // Eight frames over 5 × 16 + 90 + 130 = 300 ms give the 0.3 s duration and the 8 / 0.3 ≈
        // 26.7 capture fps checked below.
        assertEquals(2, metrics.getInt("game_small_jank"));
        assertEquals(1, metrics.getInt("game_big_jank"));
        assertEquals(0.3, metrics.getDouble("duration"), 1e-6);
        assertEquals(8 / 0.3, metrics.getDouble("capture_fps"), 1e-3);
    }

    @Test
    public void frameRingKeepsThreeSectionsOfCounts() {
        // Sections are 500 ms long. The call at 1000 only starts the timing. The call at 1500
        // closes a section with 30 hits, 1999 is still inside the next one, and the jump to 4000
        // closes that one with 10 hits and adds an empty section.
        FrameRingRatioRecord record = new FrameRingRatioRecord(500);
        assertFalse(record.checkIfUpdateSection(1000));
        for (int i = 0; i < 30; i++) record.hit();
        assertTrue(record.checkIfUpdateSection(1500));
        for (int i = 0; i < 10; i++) record.hit();
        assertFalse(record.checkIfUpdateSection(1999));
        assertTrue(record.checkIfUpdateSection(4000));
        assertEquals("[30, 10, 0]", record.toString());
        // 30 hits in 500 ms is 60 per second, and 10 hits is 20 per second.
        assertEquals(60f, record.getCountPerSecondIn(0), 0f);
        assertEquals(20f, record.getCountPerSecondIn(1), 0f);
        assertEquals(2, record.getPastSectionsCount());
        // With a zero section length, the expected rate is 0.
        assertEquals(0f, new FrameRingRatioRecord(0).getCountPerSecondIn(0), 0f);
    }

    @Test
    public void settingsJsonChangesOnlyTheGivenKeys() throws Exception {
        try {
            // While the dynamic-fps flag is off, the minimum capture fps stays at 15, but the
            // section duration still takes 3000.
            FPSMonitor.parseJSON(new JSONObject("{\"dymanic_min_capture_fps\":24,\"jank_ignore_section_duration_ms\":3000}"));
            assertEquals(15, FPSMonitor.sMinCaptureFps);
            assertEquals(3000, FPSMonitor.sJankMonitorSectionDurationMs);
            // With the flag in the same JSON, 24 is taken. The section duration keeps its earlier
            // 3000 because its key is absent.
            FPSMonitor.parseJSON(new JSONObject("{\"screen_record_dymanic_fps\":1,\"dymanic_min_capture_fps\":24}"));
            assertTrue(FPSMonitor.sDynamicRecordFps);
            assertEquals(24, FPSMonitor.sMinCaptureFps);
            assertEquals(3000, FPSMonitor.sJankMonitorSectionDurationMs);

            // enable_async_encoder is 2 here, and the test expects that to leave the flag off.
            SettingsManager.parseJSON(new JSONObject("{\"enable_suspend_record\":1,\"enable_async_encoder\":2,"
                    + "\"ignore_codec_errors\":{\"codec_output_format_changed\":\"format_changed_twice\"}}"));
            // A second ignore_codec_errors map adds to the first rather than replacing it, as the
            // true check below shows.
            SettingsManager.parseJSON(new JSONObject("{\"ignore_codec_errors\":{\"other\":\"x\"}}"));
            assertTrue(SettingsManager.enableSuspendRecord);
            assertFalse(SettingsManager.enableAsyncEncoder);
            assertTrue(CodecUtils.isCodecErrorIgnored("codec_output_format_changed", "format_changed_twice"));
            assertFalse(CodecUtils.isCodecErrorIgnored("other", "format_changed_twice"));
        } finally {
            // The minimum fps of 15 is only written back while the flag is on, so the flag is
            // switched off in the next call.
            FPSMonitor.parseJSON(new JSONObject("{\"screen_record_dymanic_fps\":1,\"dymanic_min_capture_fps\":15,"
                    + "\"jank_ignore_section_duration_ms\":0}"));
            FPSMonitor.parseJSON(new JSONObject("{\"screen_record_dymanic_fps\":0}"));
            SettingsManager.parseJSON(new JSONObject("{\"enable_suspend_record\":0,"
                    + "\"ignore_codec_errors\":{\"codec_output_format_changed\":\"\"}}"));
        }
    }
}
