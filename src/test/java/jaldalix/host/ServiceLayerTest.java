package jaldalix.host;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bytedance.ttgame.audio.AudioHook;
import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;
import com.bytedance.ttgame.tob.framework.service.common.ModuleRegister__zeus_screenrecord_plugin;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenRecordProxyService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.provider.AudioInitProvider;
import com.bytedance.ttgame.tob.screenrecord.PluginApplication;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.RecordCaptureHandler;
import jaldalix.optional.screenrecord.RecordErrorToast;
import jaldalix.optional.screenrecord.SystemScreenRecorder2;
import jaldalix.optional.screenrecord.VideoUtils;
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
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final RecordParam HIGH_GAME = RecordParam.Builder.builder()
            .setRecordQuality(RecordQuality.HIGH)
            .setRecordCaptureType(RecordCaptureType.GameEngineCapture)
            .build();

    /** One call's answer, kept with whether it came on the main thread. */
    static final class Answer<T> implements RecordCallback<T> {
        T result;
        RecordException error;
        boolean came;
        boolean onMain;

        @Override
        public void onResult(T result, RecordException error) {
            this.result = result;
            this.error = error;
            came = true;
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        int code() {
            return error == null ? 0 : error.getCode();
        }
    }

    private static List<String> events(Host host) {
        List<String> names = new ArrayList<>();
        for (String log : host.logs) {
            names.add(log.substring(0, log.indexOf(' ')));
        }
        return names;
    }

    private static JSONObject event(Host host, String name) throws Exception {
        for (String log : host.logs) {
            if (log.startsWith(name + " ")) {
                return new JSONObject(log.substring(name.length() + 1));
            }
        }
        throw new AssertionError("no " + name + " in " + host.logs);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadingAttachesTheApplicationAndInitsEveryLifecycleService() throws Exception {
        Host host = Host.start();
        assertTrue(host.app instanceof PluginApplication);
        assertNotNull(host.app.getBaseContext());
        Field stubs = ZeusTransformUtils.class.getDeclaredField("activityStubs");
        stubs.setAccessible(true);
        Map<String, List<String>> registered = (Map<String, List<String>>) stubs.get(null);
        String stub = "com.bytedance.ttgame.tob.packer.screenrecord.StubActivity$";
        assertEquals(Arrays.asList("com.bytedance.ttgame.replay.ScreenRecordHandlerActivity"),
                registered.get(stub + "Activity_Sr_T_SingleTop1"));
        assertEquals(Arrays.asList("com.bytedance.ttgame.tob.optional.screenrecord.impl.activity.ScreenRecordActivity"),
                registered.get(stub + "AppCompat_Behind_SingleTop1"));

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
        assertEquals(lifecycle, new HashSet<>(register.getLifecycleServices()));

        RecordConfigService config = host.service(RecordConfigService.class);
        assertEquals(RecordStrategyType.AutoRecord, config.getRecordStrategyType().getValue());
        assertEquals(RecordQuality.MEDIUM, config.getRecordQuality().getValue());
        assertEquals(RecordCaptureType.AndroidScreenCapture, config.getRecordCaptureType().getValue());

        // ScreenRecordManager.onInit: 5 minutes on, the audio hook is set up when the settings ask,
        // and the crash tag says so for the next 5 minutes.
        host.app.getSharedPreferences("host_settings", 0).edit()
                .putString("record_feature_control_config", "{\"auto_init_audio_hook\":true}").commit();
        assertNull(host.crashTags.get("audio_pre_hook"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("true", host.crashTags.get("audio_pre_hook"));
        assertEquals(1000, AudioHook.getInitStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("false", host.crashTags.get("audio_pre_hook"));
    }

    @Test
    public void queriesAnswerFromTheHostSwitchAndTheServices() {
        Host host = Host.start();
        IScreenRecordService record = host.service(IScreenRecordService.class);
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
        assertEquals(true, strategy.result);
        assertEquals(RecordStrategyType.FreeRecord, record.getRecordStrategyType());
        Answer<Boolean> params = new Answer<>();
        record.setRecordParams(HIGH_GAME, params);
        assertEquals(true, params.result);

        host = Host.start();
        RecordConfigService config = host.service(RecordConfigService.class);
        assertEquals(RecordQuality.HIGH, config.getRecordQuality().getValue());
        assertEquals(RecordCaptureType.GameEngineCapture, config.getRecordCaptureType().getValue());
        // The strategy is held in memory only.
        assertEquals(RecordStrategyType.AutoRecord, host.service(IScreenRecordService.class).getRecordStrategyType());
        // The next start asks for the stored capture type (the switch is off: nothing records).
        host.screenSwitch = false;
        host.service(IScreenRecordService.class).startRecord(new Answer<>());
        assertEquals("hook_record", event(host, "record_start").getString("request_capture_type"));
    }

    private static Answer<Video> save(Host host, File video) throws Exception {
        Files.write(video.toPath(), new byte[]{1});
        Answer<Video> saved = new Answer<>();
        host.service(IScreenRecordService.class).saveRecord(new RecordResult(video.getPath(), 1000), saved);
        assertTrue(host.await(() -> saved.came));
        return saved;
    }

    @Test
    public void videosAreSavedListedNewestFirstAndDeleted() throws Exception {
        Host host = Host.start();
        IScreenRecordService record = host.service(IScreenRecordService.class);
        RecordFileManageService files = host.service(RecordFileManageService.class);
        File temp = new File(files.getTempDir(host.app));
        Answer<Video> older = save(host, new File(temp, "clip_1700000000000.mp4"));
        Answer<Video> newer = save(host, new File(temp, "clip_1800000000000.mp4"));
        assertTrue(older.onMain);
        assertEquals(new File(files.getArchiveDir(host.app), "clip_1700000000000.mp4").getPath(), older.result.getVideoPath());
        assertEquals(1700000000000L, older.result.getRecordTime());
        assertTrue(new File(older.result.getVideoPath()).isFile());

        Answer<List<Video>> listed = new Answer<>();
        record.getRecordVideos(listed);
        assertTrue(host.await(() -> listed.came));
        assertEquals(Arrays.asList(newer.result, older.result), listed.result);

        Answer<Boolean> deleted = new Answer<>();
        record.deleteVideo(newer.result, deleted);
        assertTrue(host.await(() -> deleted.came));
        assertEquals(true, deleted.result);
        assertFalse(new File(newer.result.getVideoPath()).exists());

        Answer<Video> missing = new Answer<>();
        record.saveRecord(new RecordResult(new File(temp, "gone_1.mp4").getPath(), 1000), missing);
        assertTrue(host.await(() -> missing.came));
        assertNull(missing.result);
        assertEquals(RecordException.fileSaveError, missing.code());
    }

    @Test
    public void theBubbleShowsOnlyInFreeRecordAndShowsTheRecordTime() throws Exception {
        Host host = Host.start();
        IScreenRecordService record = host.service(IScreenRecordService.class);
        Answer<Boolean> notShown = new Answer<>();
        record.showRecordBubble(notShown);
        Answer<Boolean> notHidden = new Answer<>();
        record.hideRecordBubble(notHidden);
        assertEquals(false, notShown.result);
        assertEquals(false, notHidden.result);
        assertEquals(RecordException.recordStrategyNotMatch, notShown.code());
        assertEquals(RecordException.recordStrategyNotMatch, notHidden.code());

        record.setRecordStrategyType(RecordStrategyType.FreeRecord, new Answer<>());
        Answer<RecordResult> recorded = new Answer<>();
        record.showRecordBubbleV2(recorded);
        host.idle();
        assertTrue(record.isBubbleShown());
        Answer<Boolean> strategy = new Answer<>();
        record.setRecordStrategyType(RecordStrategyType.AutoRecord, strategy);
        assertEquals(RecordException.currentFreeWindowShown, strategy.code());
        TextView time = host.view(R.id.tv_record_time);
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.iv_record_icon).getVisibility());

        assertTrue(host.tap(R.id.rl_record));
        assertTrue(host.answerConsent(true));
        host.pass(Duration.ofSeconds(2));
        assertTrue(record.isRecording());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.iv_recording_icon).getVisibility());
        assertEquals(VideoUtils.formatDuration(record.getRecordDuration() + 500), time.getText().toString());
        Answer<RecordResult> again = new Answer<>();
        record.showRecordBubbleV2(again);
        assertEquals(RecordException.currentStateRecording, again.code());
        assertTrue(host.tap(R.id.rl_record));
        assertTrue(host.await(() -> recorded.came));
        assertNotNull(recorded.result);
        assertEquals("success", event(host, "record_popball_result").getString("result"));

        Answer<Boolean> hidden = new Answer<>();
        record.hideRecordBubble(hidden);
        host.idle();
        assertEquals(true, hidden.result);
        assertFalse(record.isBubbleShown());
        assertNull(host.view(R.id.rl_record));
        // The bubble goes with the activity it shows on.
        record.showRecordBubble(null);
        host.idle();
        host.game.pause().stop().destroy();
        assertFalse(record.isBubbleShown());
    }

    @Test
    public void theProxyServiceRunsTheCaptureServiceInTheForeground() {
        Host host = Host.start();
        ScreenRecordProxyService proxy = host.service(ScreenRecordProxyService.class);
        ScreenCaptureServiceV2 service = Robolectric.buildService(ScreenCaptureServiceV2.class).create().get();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        proxy.showNotification(service);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.recording), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        proxy.hideNotification(service);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertTrue(proxy.createRecordHandler(Looper.getMainLooper()) instanceof RecordCaptureHandler);
        assertEquals("NULL", proxy.formatException(null));
    }

    @Test
    public void audioInitProviderStartsTheHookOnlyWhenItsConfigSaysSo() throws Exception {
        Host host = Host.start();
        Robolectric.buildContentProvider(AudioInitProvider.class).create();
        assertTrue(ShadowLog.getLogsForTag("Record.Provider").isEmpty());

        // The same provider, in a plug-in whose assets/config.json sets record.forceInit.
        File forced = folder.newFile("forced.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(forced))) {
            zip.putNextEntry(new ZipEntry("assets/config.json"));
            zip.write("{\"record.forceInit\": true}".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, forced.getPath());
        Context plugin = new ContextWrapper(host.app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        new AudioInitProvider().attachInfo(plugin, new ProviderInfo());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Record.Provider");
        assertEquals(1, logs.size());
        // init first: enableHook refuses until init has set the hook up.
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("init: 1000, enableHook: "));
        assertEquals(1000, AudioHook.getInitStatus());
    }

    @Test
    public void recordEventsReachTheHostLog() throws Exception {
        Host host = Host.start();
        IScreenRecordService record = host.service(IScreenRecordService.class);
        host.screenSwitch = false;
        Answer<RecordResult> start = new Answer<>();
        record.startRecord(start);
        Answer<Boolean> stop = new Answer<>();
        record.stopRecord(stop);
        Answer<Video> save = new Answer<>();
        record.saveRecord(new RecordResult(folder.getRoot() + "/clip_1.mp4", 1000), save);
        assertTrue(host.await(() -> save.came));
        assertEquals(RecordException.featureNotSupport, start.code());
        assertEquals(RecordException.featureNotSupport, stop.code());

        assertEquals(Arrays.asList("record_start", "record_request_result", "record_stop", "record_stop_result",
                "record_save", "record_save_result"), events(host));
        assertEquals("auto", event(host, "record_start").getString("type"));
        JSONObject request = event(host, "record_request_result");
        assertEquals("fail", request.getString("result"));
        assertEquals(RecordException.featureNotSupport, request.getInt("reason"));
        assertEquals("player-1", request.getString("user_id"));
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
        record.startRecord(other.get(), second);
        host.idle();
        for (Answer<?> refused : Arrays.asList(strategy, params, bubble, second)) {
            assertEquals(RecordException.currentStateRecording, refused.code());
        }
        assertEquals(false, strategy.result);
        assertEquals(false, params.result);
        assertEquals(RecordStrategyType.AutoRecord, record.getRecordStrategyType());
        assertEquals(RecordQuality.MEDIUM, host.service(RecordConfigService.class).getRecordQuality().getValue());

        // The refused start left the recording with the game: the other activity stopping ends nothing.
        other.pause().stop();
        host.idle();
        assertTrue(record.isRecording());
        Answer<Boolean> stop = new Answer<>();
        record.stopRecord(stop);
        assertTrue(host.await(() -> recorded.came));
        assertEquals(true, stop.result);
        assertNull(recorded.error);
        assertNotNull(recorded.result);
    }

    @Test
    public void captureSizeScalesTheShorterSideToTheQuality() {
        assertEquals(new Pair<>(720, 1280), SystemScreenRecorder2.Companion.calculateCaptureSize(1440, 2560, RecordQuality.HIGH));
        assertEquals(new Pair<>(960, 540), SystemScreenRecorder2.Companion.calculateCaptureSize(2560, 1440, RecordQuality.MEDIUM));
        assertEquals(new Pair<>(540, 1170), SystemScreenRecorder2.Companion.calculateCaptureSize(1080, 2340, RecordQuality.MEDIUM));
        assertEquals(new Pair<>(360, 360), SystemScreenRecorder2.Companion.calculateCaptureSize(1080, 1080, RecordQuality.LOW));
    }

    @Test
    public void everyErrorCodeShowsItsOwnText() {
        Host host = Host.start();
        ScreenRecordProxyService proxy = host.service(ScreenRecordProxyService.class);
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
            assertEquals(host.app.getString(text[1]), proxy.formatException(new RecordException(text[0], "")));
        }
        RecordErrorToast.showErrorToast(host.game.get(), null);
        assertNull(ShadowToast.getLatestToast());
        RecordErrorToast.showErrorToast(host.game.get(), new RecordException(RecordException.diskSpaceNotEnough, ""));
        assertEquals(host.app.getString(R.string.union_screen_record_error_disk_no_space), ShadowToast.getTextOfLatestToast());
    }
}
