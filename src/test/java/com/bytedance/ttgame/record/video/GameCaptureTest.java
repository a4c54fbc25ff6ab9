/*
 * Robolectric tests of GameCapture's static entry points and its Bridge callbacks. Each test sees
 * its calls through a RecordingMonitor that is registered before the test and removed after it.
 * Teardown also releases any leftover GameCapture instance and resets the frame-rate reuse
 * setting, because both outlive a single test.
 */
package com.bytedance.ttgame.record.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.EGLContext;

import com.bytedance.ttgame.record.video.base.LibsLoader;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;
import com.bytedance.ttgame.record.video.codec.Quality;
import com.bytedance.ttgame.record.video.utils.DeviceInfoUtils;
import com.bytedance.ttgame.record.video.utils.FPSMonitorStatus;

import jaldalix.optional.screenrecord.Clock;
import jaldalix.optional.screenrecord.ElapsedTimer;
import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.RecordingMonitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameCaptureTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects GameCapture reports: log(name) returns the last entry for an API name or null, and
     * inits counts creations.
     */
    private final RecordingMonitor monitor = new RecordingMonitor();
    private final CaptureConfig config = new DefaultCaptureConfigImpl.Builder()
            .setCaptureQuality(Quality.Middle).setCaptureVideoFPS(VFrameRate.FPS_30).build();

    /**
     * Counts onCaptureStop calls, so a test can check that stopping reached this consumer exactly
     * once.
     */
    static class Consumer implements CaptureConsumer {
        int stops;

        @Override
        public void onCaptureStart(EGLContext context, int textureId, int width, int height, int rotation, int flags) {
        }

        @Override
        public void onCaptureRecv(int textureId, int width, int height, int textureTarget) {
        }

        @Override
        public void onCaptureStop() {
            stops++;
        }
    }

    @Before
    public void setUp() {
        GameCapture.setMonitor(monitor);
    }

    /**
     * Releases first, so an instance left by a failed test does not leak into the next one.
     */
    @After
    public void tearDown() throws Exception {
        if (GameCapture.inst() != null) GameCapture.inst().release();
        GameCapture.removeMonitor(monitor);
        SettingsManager.parseJSON(new JSONObject().put("reuse_last_record_frame_rate", 0));
    }

    /**
     * No native video library is present, so init returns false and every entry that needs it
     * refuses without running its callback.
     */
    @Test
    public void initFailsWithoutTheVideoLibraryAndItsEntriesRefuse() {
        GameCapture.setDebugMode(false);
        GameCapture.setInitGameType(GameEngineType.UNITY);
        GameCapture.setEnableNativeFPSMonitor(true);
        int inits = monitor.inits;
        GameCapture capture = GameCapture.create(context);
        // A second create returns the same instance and must not raise inits again.
        assertSame(capture, GameCapture.create(context));
        assertEquals(inits + 1, monitor.inits);

        assertFalse(GameCapture.init(context));
        boolean[] called = {false};
        assertFalse(GameCapture.screenShot(context.getCacheDir() + "/shot.png", (ok, w, h, path) -> called[0] = true));
        assertFalse(GameCapture.getNativeFPSMonitorStatus(new FPSMonitorStatus()));
        GameCapture.checkGameSupported(supported -> called[0] = true);
        assertFalse(called[0]);
        // Although the callback is never invoked, the refusal is still logged.
        assertNotNull(monitor.log("checkGameSupported"));
    }

    /**
     * The loader refuses every library and records each name it is asked for. Only "shadowhook" is
     * asked, so init stops at the first library that fails.
     */
    @Test
    public void initFailsWhenACustomLoaderCannotLoadTheLibraries() {
        List<String> asked = new ArrayList<>();
        LibsLoader.sLibraryLoader = new LibsLoader.DepsLibLoader(name -> {
            asked.add(name);
            return false;
        });
        try {
            assertFalse(GameCapture.init(context));
        } finally {
            LibsLoader.sLibraryLoader = null;
        }
        assertEquals("[shadowhook]", asked.toString());
    }

    @Test
    public void releaseWaitsUntilTheLastConsumerIsStopped() {
        GameCapture capture = GameCapture.create(context);
        Consumer consumer = new Consumer();
        capture.startCapture(null, consumer);
        assertNotNull(monitor.log("startCapture"));
        monitor.logs.clear();
        // Starting again with the same consumer logs nothing, so the monitor entries were cleared
        // beforehand to make that visible.
        capture.startCapture(null, consumer);
        assertNull("a consumer added twice is refused", monitor.log("startCapture"));

        // This release keeps the instance because a consumer is still active. The second release,
        // after stopCapture, clears it and is logged.
        capture.release();
        assertSame(capture, GameCapture.inst());
        capture.stopCapture(consumer);
        assertEquals(1, consumer.stops);
        capture.release();
        assertNull(GameCapture.inst());
        assertNotNull(monitor.log("release"));
    }

    @Test
    public void frameRateOfTheLastRecordingIsReusedByTheNextStart() throws Exception {
        // Turns reuse on. tearDown turns it off again.
        SettingsManager.parseJSON(new JSONObject().put("reuse_last_record_frame_rate", 1));
        GameCapture capture = GameCapture.create(context);
        UlienCaptureEvent stopped = UlienCaptureEvent.create(UlienCaptureEvent.EVENT_STOP_CAPTURING);
        // The stop event carries a rate of 45 and an interval of 22.5. The next start reads
        // expectCaptureFPS as 45, upAmplitude as 15, and the interval as 22 through getInt.
        stopped.describe = "{\"last_record_frame_rate\":45,\"last_record_frame_interval\":22.5}";
        EventBus.getInstance().postMainThread(stopped);

        capture.startCapture(config, new Consumer());
        JSONObject fps = monitor.log("startCapture").getJSONObject("api_params").getJSONObject("v_fps");
        assertEquals(45, fps.getInt("expectCaptureFPS"));
        assertEquals(15, fps.getInt("upAmplitude"));
        assertEquals(22, fps.getInt("expectCaptureFrameInterval"));
    }

    @Test
    public void pausedTimeIsLeftOutOfFrameTimestamps() throws Exception {
        // Pausing is enabled only for this check. With no capture running, pauseCapture must not
        // start ElapsedTimer.
        SettingsManager.parseJSON(new JSONObject().put("enable_suspend_record", 1));
        try {
            GameCapture.create(context).pauseCapture();
            assertFalse("pause needs a running capture", ElapsedTimer.isRunning());
        } finally {
            SettingsManager.parseJSON(new JSONObject().put("enable_suspend_record", 0));
        }
        // ElapsedTimer and CaptureGlobalManager keep static state, so both are reset before timing
        // starts.
        ElapsedTimer.reset();
        CaptureGlobalManager.reset();
        // Three seconds pass between the two recorded timestamps, two of them while ElapsedTimer
        // runs. The stored PTS is 1 s, so the timed span is left out.
        CaptureGlobalManager.recordLastVideoCapturedFramePTS(Clock.elapsedSinceStartNanos());
        ElapsedTimer.start();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ElapsedTimer.stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        CaptureGlobalManager.recordLastVideoCapturedFramePTS(Clock.elapsedSinceStartNanos());
        assertEquals(1_000_000_000L, CaptureGlobalManager.getLastVideoCapturedFramePTS());
    }

    @Test
    public void gameTypeFromNativeReachesTheCallback() {
        List<String> results = new ArrayList<>();
        GameTypeCallBack callBack = (engine, renderer) -> results.add(engine + "/" + renderer);
        // Known engine and renderer values map to their enum names. The unknown values 42 and 7
        // both come back as NONE.
        Bridge.nativeGameTypeCallBack(callBack, GameEngineType.UE4.value, RendererType.VULKAN.value);
        Bridge.nativeGameTypeCallBack(callBack, 42, 7);
        assertEquals("[UE4/VULKAN, NONE/NONE]", results.toString());
        assertEquals("GRAP_NULL", monitor.log("onGameTypeResult").optString("game_renderer"));
    }

    @Test
    public void aScreenshotBufferShorterThanItsImageFails() {
        String path = context.getCacheDir() + "/short.png";
        boolean[] result = {true};
        ScreenShotCallback callback = (ok, w, h, p) -> result[0] = ok;
        // The buffer holds only 4 bytes, which is too few for the 2x2 image it describes, so the
        // callback gets false and no file is written.
        Bridge.screenShotCallback(true, 2, 2, 4, ByteBuffer.allocate(4), path, callback);
        assertFalse(result[0]);
        assertFalse(new File(path).exists());
    }

    @Test
    public void vulkanSupportFollowsTheSystemFeature() {
        // Support follows only whether the shadow package manager reports
        // FEATURE_VULKAN_HARDWARE_VERSION.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
        assertTrue(DeviceInfoUtils.checkDeviceSupportVulkan(context));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, false);
        assertFalse(DeviceInfoUtils.checkDeviceSupportVulkan(context));
    }
}
