/*
 * Checks the screen-record plug-in's service layer as the host loads it, under Robolectric:
 * registration and lifecycle init, queries, params stored across a restart, the audio init
 * provider, logged events, refusals while recording, capture size and error texts. Each test
 * starts its own Host, except the capture-size check, and a second Host.start in one test stands
 * for a restart. Answer<T> stores one callback's outcome and whether it came. events() and event()
 * read host.logs, whose lines are an event name, a space and a JSON body.
 */
package jaldalix.host;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.os.Looper;

import com.bytedance.ttgame.audio.AudioCallback;
import com.bytedance.ttgame.audio.AudioHook;
import com.bytedance.ttgame.provider.AudioFileProvider;
import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;
import com.bytedance.ttgame.tob.framework.service.common.ModuleRegister__zeus_screenrecord_plugin;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenRecordProxyService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.provider.AudioInitProvider;
import com.bytedance.ttgame.tob.screenrecord.PluginApplication;

import jaldalix.optional.screenrecord.RecordErrorToast;
import jaldalix.optional.screenrecord.SystemScreenRecorderV1;
import jaldalix.plugin.screenrecord.R;

import kotlin.Pair;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service layer as the host joins it: each job of IScreenRecordService through Host, then the
 * rules they rest on (refusals, stored settings, capture size, error texts).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLayerTest {
    /**
     * A fresh directory for each test holds the forced plug-in archive and the save path of a clip
     * that is never written.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both fields differ from the defaults, MEDIUM and AndroidScreenCapture, so storing them shows
     * after a restart, and a refusal leaves the defaults visible.
     */
    private static final RecordParam HIGH_GAME = RecordParam.Builder.builder()
            .setRecordQuality(RecordQuality.HIGH)
            .setRecordCaptureType(RecordCaptureType.GameEngineCapture)
            .build();

    /** One call's answer. */
    static final class Answer<T> implements RecordCallback<T> {
        T result;
        RecordException error;
        /**
         * Set on any answer, so an answer with a null result and no error still counts as having
         * come.
         */
        boolean came;

        @Override
        public void onResult(T result, RecordException error) {
            this.result = result;
            this.error = error;
            came = true;
        }

        int code() {
            // Returns 0 when no error came, whether the call succeeded or has not answered yet.
            return error == null ? 0 : error.getCode();
        }
    }

    private static List<String> events(Host host) {
        List<String> names = new ArrayList<>();
        for (String log : host.logs) {
            // The event name is the text up to the first space of each log line.
            names.add(log.substring(0, log.indexOf(' ')));
        }
        return names;
    }

    private static JSONObject event(Host host, String name) throws Exception {
        for (String log : host.logs) {
            // Matching the name plus a space keeps record_stop from matching a record_stop_result
            // line. The first match wins, and its rest is parsed as JSON.
            if (log.startsWith(name + " ")) {
                return new JSONObject(log.substring(name.length() + 1));
            }
        }
        // The failure message lists every log line, to show which events did arrive.
        throw new AssertionError("no " + name + " in " + host.logs);
    }

    @Test
    public void loadingAttachesTheApplicationAndInitsEveryLifecycleService() throws Exception {
        Host host = Host.start();
        assertTrue(host.app instanceof PluginApplication);
        assertNotNull(host.app.getBaseContext());

        // The generated register lists six services; each must resolve through the host to an
        // instance of its own key.
        ModuleRegister__zeus_screenrecord_plugin register = new ModuleRegister__zeus_screenrecord_plugin();
        Map<Class<? extends IService>, IServiceConfig<? extends IService>> configs = register.registerServices();
        assertEquals(6, configs.size());
        Set<Class<?>> lifecycle = new HashSet<>();
        for (Map.Entry<Class<? extends IService>, IServiceConfig<? extends IService>> entry : configs.entrySet()) {
            assertTrue(entry.getKey().isInstance(host.service(entry.getKey())));
            if (entry.getValue().isLifecycle()) {
                lifecycle.add(entry.getKey());
            }
        }
        // The configs marked lifecycle must be exactly the register's lifecycle list, order aside.
        assertEquals(lifecycle, new HashSet<>(register.getLifecycleServices()));

        RecordConfigService config = host.service(RecordConfigService.class);
        // Defaults on first load are AutoRecord, MEDIUM quality and Android screen capture.
        assertEquals(RecordStrategyType.AutoRecord, config.getRecordStrategyType().getValue());
        assertEquals(RecordQuality.MEDIUM, config.getRecordQuality().getValue());
        assertEquals(RecordCaptureType.AndroidScreenCapture, config.getRecordCaptureType().getValue());

        // ScreenRecordManager.onInit: 5 minutes on, the audio hook is set up when the settings ask,
        // and the crash tag says so for the next 5 minutes.
        host.settings("{\"auto_init_audio_hook\":true}");
        // Before the five minutes have passed, no tag is set.
        assertNull(host.crashTags.get("audio_pre_hook"));
        // idleFor moves the main looper's clock on, which runs the delayed init.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("true", host.crashTags.get("audio_pre_hook"));
        assertEquals(1000, AudioHook.getInitStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Five minutes later the tag is set back to false.
        assertEquals("false", host.crashTags.get("audio_pre_hook"));
    }

    @Test
    public void queriesAnswerFromTheHostSwitchAndTheServices() {
        Host host = Host.start();
        IScreenRecordService record = host.service(IScreenRecordService.class);
        // Recording is supported with the host's screen switch on and cloud off; turning the
        // switch off, or cloud on, makes it unsupported.
        assertTrue(record.isSupportRecord());
        assertFalse(record.isRecording());
        assertEquals(0, record.getRecordDuration());
        assertEquals(RecordStrategyType.AutoRecord, record.getRecordStrategyType());
        assertFalse(record.isBubbleShown());
        host.screenSwitch = false;
        assertFalse(record.isSupportRecord());
        host.screenSwitch = true;
        host.cloud = true;
        assertFalse(record.isSupportRecord());
    }

    @Test
    public void strategyIsSetAndParamsAreStoredAcrossARestart() throws Exception {
        Host host = Host.start();
        IScreenRecordService record = host.service(IScreenRecordService.class);
        Answer<Boolean> strategy = new Answer<>();
        record.setRecordStrategyType(RecordStrategyType.FreeRecord, strategy);
        // Outside a recording, both setters answer true.
        assertEquals(true, strategy.result);
        assertEquals(RecordStrategyType.FreeRecord, record.getRecordStrategyType());
        Answer<Boolean> params = new Answer<>();
        record.setRecordParams(HIGH_GAME, params);
        assertEquals(true, params.result);

        // A second Host.start acts as a restart of the app; the params come back from what the
        // first host stored.
        host = Host.start();
        RecordConfigService config = host.service(RecordConfigService.class);
        assertEquals(RecordQuality.HIGH, config.getRecordQuality().getValue());
        assertEquals(RecordCaptureType.GameEngineCapture, config.getRecordCaptureType().getValue());
        // The strategy is held in memory only.
        assertEquals(RecordStrategyType.AutoRecord, host.service(IScreenRecordService.class).getRecordStrategyType());
        // The next start asks for the stored capture type (the switch is off: nothing records).
        host.screenSwitch = false;
        // With the switch off the start fails, yet its record_start event still names the capture
        // type it asked for.
        host.service(IScreenRecordService.class).startRecord(new Answer<>());
        assertEquals("hook_record", event(host, "record_start").getString("request_capture_type"));
    }

    @Test
    public void audioInitProviderStartsTheHookOnlyWhenItsConfigSaysSo() throws Exception {
        Host host = Host.start();
        // Created with the host app alone, which carries no forceInit config, the provider logs
        // nothing.
        Robolectric.buildContentProvider(AudioInitProvider.class).create();
        assertTrue(ShadowLog.getLogsForTag("Record.Provider").isEmpty());

        // The same provider, in a plug-in whose assets/config.json sets record.forceInit.
        File forced = folder.newFile("forced.apk");
        // Writes an archive that holds only assets/config.json with record.forceInit set.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(forced))) {
            zip.putNextEntry(new ZipEntry("assets/config.json"));
            zip.write("{\"record.forceInit\": true}".getBytes(StandardCharsets.UTF_8));
        }
        // AssetManager's constructor and addAssetPath are reached through reflection to load that
        // archive's assets.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, forced.getPath());
        // A context whose getAssets returns the archive's assets; everything else comes from the
        // host app.
        Context plugin = new ContextWrapper(host.app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // attachInfo runs the provider's onCreate with this context, so the provider reads the
        // forced config.
        new AudioInitProvider().attachInfo(plugin, new ProviderInfo());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Record.Provider");
        // The forced start writes exactly one log line.
        assertEquals(1, logs.size());
        // init first: enableHook refuses until init has set the hook up.
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("init: 1000, enableHook: "));
        assertEquals(1000, AudioHook.getInitStatus());

        // Without its library the hook's every entry refuses; the file provider's start goes on.
        assertTrue(Robolectric.setupContentProvider(AudioFileProvider.class).onCreate());
        // Each fallback value is pinned here, so a change to what any entry returns fails this
        // test.
        assertEquals(1000, AudioHook.init(null));
        assertEquals(1, AudioHook.enableHook(1001, true));
        assertEquals(1, AudioHook.forceDisableHook(1001, true));
        assertFalse(AudioHook.isHookEnable());
        assertEquals(-1, AudioHook.getGuardCount());
        assertFalse(AudioHook.setGuardCount(3));
        assertFalse(AudioHook.isSupportAudioCapture());
        assertEquals(1000, AudioHook.startRecord((AudioCallback) null));
        assertFalse(AudioHook.stopRecord((AudioCallback) null));
        // unhook is called only to show that it returns without throwing.
        AudioHook.unhook();
    }

    @Test
    public void recordEventsReachTheHostLog() throws Exception {
        Host host = Host.start();
        IScreenRecordService record = host.service(IScreenRecordService.class);
        // With the switch off, the start and the stop are refused with featureNotSupport. The clip
        // to save does not exist, so all three calls fail and log a failure.
        host.screenSwitch = false;
        Answer<RecordResult> start = new Answer<>();
        record.startRecord(start);
        Answer<Boolean> stop = new Answer<>();
        record.stopRecord(stop);
        Answer<Video> save = new Answer<>();
        record.saveRecord(new RecordResult(folder.getRoot() + "/clip_1.mp4", 1000), save);
        // Saving answers later, so its answer is awaited.
        assertTrue(host.await(() -> save.came));
        assertEquals(RecordException.featureNotSupport, start.code());
        assertEquals(RecordException.featureNotSupport, stop.code());

        // Each call logs a request event and then its result event, in call order.
        assertEquals(Arrays.asList("record_start", "record_request_result", "record_stop", "record_stop_result",
                "record_save", "record_save_result"), events(host));
        assertEquals("auto", event(host, "record_start").getString("type"));
        JSONObject request = event(host, "record_request_result");
        assertEquals("fail", request.getString("result"));
        assertEquals(RecordException.featureNotSupport, request.getInt("reason"));
        // The host's player id travels with the request result.
        assertEquals("player-1", request.getString("user_id"));
        // The stop's event names screen_record, the default capture type.
        assertEquals("screen_record", event(host, "record_stop").getString("request_capture_type"));
        assertEquals(RecordException.featureNotSupport, event(host, "record_stop_result").getInt("fail_status"));
        assertEquals(RecordException.fileSaveError, event(host, "record_save_result").getInt("fail_status"));
    }

    @Test
    public void whileRecordingSettingsBubbleAndASecondStartAreRefused() {
        Host host = Host.start();
        IScreenRecordService record = host.service(IScreenRecordService.class);
        Answer<RecordResult> recorded = new Answer<>();
        record.startRecord(recorded);
        assertTrue(host.answerConsent(true));
        // The recording has run for two seconds before the refused calls are tried.
        host.pass(Duration.ofSeconds(2));
        assertTrue(record.isRecording());
        assertTrue(record.getRecordDuration() > 0);

        Answer<Boolean> strategy = new Answer<>();
        record.setRecordStrategyType(RecordStrategyType.FreeRecord, strategy);
        Answer<Boolean> params = new Answer<>();
        record.setRecordParams(HIGH_GAME, params);
        Answer<RecordResult> bubble = new Answer<>();
        record.showRecordBubbleV2(bubble);
        // Another activity comes on top and asks to record too.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        Answer<RecordResult> second = new Answer<>();
        // The second start names the new activity explicitly.
        record.startRecord(other.get(), second);
        // Lets every refused call deliver its answer before the checks.
        host.idle();
        for (Answer<?> refused : Arrays.asList(strategy, params, bubble, second)) {
            assertEquals(RecordException.currentStateRecording, refused.code());
        }
        // Refused setters answer false as well as the error, and neither the strategy nor the
        // stored quality has changed.
        assertEquals(false, strategy.result);
        assertEquals(false, params.result);
        assertEquals(RecordStrategyType.AutoRecord, record.getRecordStrategyType());
        assertEquals(RecordQuality.MEDIUM, host.service(RecordConfigService.class).getRecordQuality().getValue());

        // The refused start left the recording with the game: the other activity stopping ends nothing.
        other.pause().stop();
        host.idle();
        // Still recording after the other activity has stopped.
        assertTrue(record.isRecording());
        Answer<Boolean> stop = new Answer<>();
        record.stopRecord(stop);
        assertTrue(host.await(() -> recorded.came));
        // The stop succeeds, and the game's recording ends with a result and no error.
        assertEquals(true, stop.result);
        assertNull(recorded.error);
        assertNotNull(recorded.result);
    }

    @Test
    public void captureSizeScalesTheShorterSideToTheQuality() {
        // The shorter side is set by quality, HIGH 720, MEDIUM 540 and LOW 360, and the longer
        // side scales with it, keeping orientation. For example, 2560x1440 at MEDIUM gives 540 for
        // the 1440 side and 2560 * 540 / 1440 = 960 for the other.
        assertEquals(new Pair<>(720, 1280), SystemScreenRecorderV1.Companion.calculateCaptureSize(1440, 2560, RecordQuality.HIGH));
        assertEquals(new Pair<>(960, 540), SystemScreenRecorderV1.Companion.calculateCaptureSize(2560, 1440, RecordQuality.MEDIUM));
        // 1080x2340 at MEDIUM halves both sides to 540x1170.
        assertEquals(new Pair<>(540, 1170), SystemScreenRecorderV1.Companion.calculateCaptureSize(1080, 2340, RecordQuality.MEDIUM));
        // A square screen stays square.
        assertEquals(new Pair<>(360, 360), SystemScreenRecorderV1.Companion.calculateCaptureSize(1080, 1080, RecordQuality.LOW));
    }

    @Test
    public void everyErrorCodeShowsItsOwnText() {
        Host host = Host.start();
        ScreenRecordProxyService proxy = host.service(ScreenRecordProxyService.class);
        // Pairs each error code with the string resource its text must equal; otherSystemError and
        // mediaEncodeError share the unknown-error text.
        int[][] texts = {
                {RecordException.userExitGamePage, R.string.union_screen_record_error_user_exit_game},
                {RecordException.recordStrategyNotMatch, R.string.union_screen_record_error_operation_type_error},
                {RecordException.userRejectMediaProjection, R.string.union_screen_record_error_user_reject_video},
                {RecordException.currentStateRecording, R.string.union_screen_record_error_current_state_recording},
                {RecordException.deviceNotSupport, R.string.union_screen_record_error_device_not_support},
                {RecordException.diskSpaceNotEnough, R.string.union_screen_record_error_disk_no_space},
                {RecordException.recordDurationTooLong, R.string.union_screen_record_error_record_duration_too_long},
                {RecordException.activityIsNull, R.string.union_screen_record_error_activity_is_null},
                {RecordException.featureNotSupport, R.string.union_screen_record_error_feature_not_support},
                {RecordException.currentStateNotRecording, R.string.union_screen_record_error_current_state_not_recording},
                {RecordException.fileSaveError, R.string.union_screen_record_error_file_save_fail},
                {RecordException.captureFail, R.string.union_screen_record_error_capture_fail},
                {RecordException.currentFreeWindowShown, R.string.union_screen_record_error_window_had_shown},
                {RecordException.userRejectRecordAudio, R.string.union_screen_record_error_user_reject_audio},
                {RecordException.recordDurationTooShort, R.string.union_screen_record_error_record_duration_too_short},
                {RecordException.obtainVideoCoverFail, R.string.union_screen_record_error_obtain_video_cover_fail},
                {RecordException.otherSystemError, R.string.union_screen_record_error_unknown_error},
                {RecordException.mediaEncodeError, R.string.union_screen_record_error_unknown_error},
        };
        for (int[] text : texts) {
            // The message is empty, so the text comes from the code alone.
            assertEquals(host.app.getString(text[1]), proxy.formatException(new RecordException(text[0], "")));
        }
        // A null exception formats as NULL.
        assertEquals("NULL", proxy.formatException(null));
        RecordErrorToast.showErrorToast(host.game.get(), null);
        // A null error shows no toast at all.
        assertNull(ShadowToast.getLatestToast());
        RecordErrorToast.showErrorToast(host.game.get(), new RecordException(RecordException.diskSpaceNotEnough, ""));
        // A real error's toast shows its code's own text.
        assertEquals(host.app.getString(R.string.union_screen_record_error_disk_no_space), ShadowToast.getTextOfLatestToast());
    }
}
