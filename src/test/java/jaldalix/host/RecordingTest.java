/*
 * Runs whole recording jobs through the IScreenRecordService that Host hands out, under
 * Robolectric: a start, the consent answer, real time passing, a stop, then checks on the result
 * file, the foreground capture service, its notification and the saved video list. Each test gets
 * a fresh Host in setUp, while the recording state lives on in ScreenRecordManager, so tearDown
 * ends whatever recording a test left. Two shared references carry outcomes: ended gets the
 * recording callback's final result or error, and answer gets the last other call's. answers()
 * must build each such callback, because it clears answer first. Helpers wrap the start, the stop
 * and the bubble taps, so each test adds only the case it checks.
 */
package jaldalix.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;

import jaldalix.device.Device;
import jaldalix.optional.screenrecord.FreeRecordController;
import jaldalix.optional.screenrecord.ScreenRecordManager;
import jaldalix.optional.screenrecord.ScreenRecordedWindow;
import jaldalix.optional.screenrecord.VideoUtils;
import jaldalix.plugin.screenrecord.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each recording job from the start, a game calling IScreenRecordService in the host, and the
 * rules ScreenRecordManager holds them to. Recordings take real seconds, so they are kept short.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Host host;
    private IScreenRecordService record;
    /** What the recording's callback got in the end: its result, or its error. */
    private final AtomicReference<Object> ended = new AtomicReference<>();
    /** What the last other call's callback got: its result, or its error. */
    private final AtomicReference<Object> answer = new AtomicReference<>();

    @Before
    public void setUp() {
        host = Host.start();
        record = host.service(IScreenRecordService.class);
    }

    @After
    public void tearDown() {
        // ScreenRecordManager outlives the test: leave no recording running.
        if (record.isRecording()) {
            // stopRecord ends an auto recording and hideRecordBubble ends a free one; stopRecord
            // is refused under FreeRecord. Calling both covers whichever strategy the test left
            // set.
            record.stopRecord(null);
            record.hideRecordBubble(null);
            // The stop finishes asynchronously, so this waits until isRecording turns false before
            // the next test begins.
            host.await(() -> !record.isRecording());
        }
        // A short pause after every test gives work posted by a stop or a hidden bubble time to
        // run before the next host starts.
        host.pass(Duration.ofMillis(200));
    }

    private RecordCallback<RecordResult> ends() {
        // Success and failure share one reference: the result when there is no error, else the
        // RecordException, which code() later unpacks.
        return (result, e) -> ended.set(e == null ? result : e);
    }

    private <T> RecordCallback<T> answers() {
        // Cleared first, so an assertion or await on answer.get() != null sees only this call's
        // answer and never an earlier one.
        answer.set(null);
        return (result, e) -> answer.set(e == null ? result : e);
    }

    private static int code(Object error) {
        // Fails, with the outcome in the message, when the outcome is a result or null instead of
        // a RecordException; otherwise returns its code.
        assertTrue("an error: " + error, error instanceof RecordException);
        return ((RecordException) error).getCode();
    }

    /** Starts an auto recording that the user consents to. */
    private void startAuto() {
        record.startRecord(ends());
        // answerConsent returns whether a consent request was waiting. The recording only counts
        // as started once the user says yes.
        assertTrue("consent asked", host.answerConsent(true));
        assertTrue(record.isRecording());
    }

    private RecordResult stopAuto() {
        // stopRecord answers TRUE at once, before the recording's own callback, which fires later
        // with the RecordResult and is therefore awaited.
        record.stopRecord(answers());
        assertEquals(Boolean.TRUE, answer.get());
        assertTrue(host.await(() -> ended.get() != null));
        assertTrue("a result: " + ended.get(), ended.get() instanceof RecordResult);
        return (RecordResult) ended.get();
    }

    private int notifications() {
        // Counts what the shadowed NotificationManager holds: one while a capture service is in
        // the foreground, zero once it has stopped.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    /** The capture service of this type runs in the foreground, the other one not at all. */
    private void assertForeground(Class<? extends Service> type, Class<? extends Service> other) {
        // ShadowHostContext.service yields the running instance of a service class, or null when
        // none runs.
        Service service = ShadowHostContext.service(type);
        assertNotNull(type.getSimpleName() + " runs", service);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.recording), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The capture service must run as a media projection foreground service, not merely with a
        // notification posted.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
        assertEquals(1, notifications());
        // The other capture class must not be running at the same time.
        assertNull(ShadowHostContext.service(other));
    }

    /** The recording is over: its file holds about this many milliseconds, the service is gone. */
    private void assertRecorded(RecordResult result, long ms, Class<? extends Service> type) {
        assertTrue(new File(result.getVideoPath()).isFile());
        // Duration is checked to within 400 ms either way: an expected 1600 accepts 1200 to 2000,
        // which leaves slack for the real time a start and a stop take.
        assertEquals(ms, result.getDuration(), 400);
        assertFalse(record.isRecording());
        // Stopping also takes the capture service and its notification down.
        assertNull(ShadowHostContext.service(type));
        assertEquals(0, notifications());
    }

    private List<Video> videos() {
        AtomicReference<List<Video>> videos = new AtomicReference<>();
        // Only the list is kept; an error leaves it null, and the await below then returns false.
        record.getRecordVideos((list, e) -> videos.set(list));
        assertTrue(host.await(() -> videos.get() != null));
        return videos.get();
    }

    @Test
    public void autoRecordThroughSystemCaptureV2() {
        // Under the default V2 capture, the counter reads at least 500 ms after a one-second pass
        // and grows while recording continues. It is back to 0 after the stop.
        record.setRecordStrategyType(RecordStrategyType.AutoRecord, null);
        startAuto();
        host.pass(Duration.ofSeconds(1));
        long duration = record.getRecordDuration();
        assertTrue("counted " + duration, duration >= 500);
        assertForeground(ScreenCaptureServiceV2.class, ScreenCaptureService.class);
        host.pass(Duration.ofMillis(600));
        assertTrue(record.getRecordDuration() > duration);
        // 1000 ms plus 600 ms of recording, so about 1600 ms are expected in the file.
        assertRecorded(stopAuto(), 1600, ScreenCaptureServiceV2.class);
        assertEquals(0, record.getRecordDuration());
    }

    @Test
    public void aStartUnderAnotherActivityRecordsTheOneOnTop() {
        // A second activity is set up above the game before the start; the recording still runs
        // and yields a clip of about a second.
        Robolectric.buildActivity(Activity.class).setup();
        startAuto();
        host.pass(Duration.ofSeconds(1));
        assertRecorded(stopAuto(), 1000, ScreenCaptureServiceV2.class);
    }

    @Test
    public void autoRecordThroughTheV1ServiceWhenTheSettingsChooseIt() {
        // The settings JSON sets system_record_v1, which routes capture through
        // ScreenCaptureService instead of V2.
        host.settings("{\"system_record_v1\":true}");
        startAuto();
        host.pass(Duration.ofSeconds(1));
        assertTrue(record.getRecordDuration() >= 500);
        assertForeground(ScreenCaptureService.class, ScreenCaptureServiceV2.class);
        assertRecorded(stopAuto(), 1000, ScreenCaptureService.class);
    }

    @Test
    public void gameEngineCaptureFallsBackToSystemCapture() {
        // Asks for engine capture. The manager falls back and reports AndroidScreenCapture, and
        // the V2 system service does the work.
        record.setRecordParams(RecordParam.Builder.builder()
                .setRecordCaptureType(RecordCaptureType.GameEngineCapture).build(), null);
        startAuto();
        host.pass(Duration.ofSeconds(1));
        assertEquals(RecordCaptureType.AndroidScreenCapture, ScreenRecordManager.getInstance().getCaptureType());
        assertForeground(ScreenCaptureServiceV2.class, ScreenCaptureService.class);
        assertRecorded(stopAuto(), 1000, ScreenCaptureServiceV2.class);
        // The first record_request_result line holds both sides of the fallback: hook_record as
        // requested and screen_record as used. orElse gives an empty string, so a missing line
        // fails the assertions below instead of throwing.
        String request = host.logs.stream().filter(log -> log.startsWith("record_request_result "))
                .findFirst().orElse("");
        assertTrue(request, request.contains("\"request_capture_type\":\"hook_record\""));
        assertTrue(request, request.contains("\"capture_type\":\"screen_record\""));
    }

    /** The player starts a recording from the bubble with a tap, and it runs about 1.2 s. */
    private void startFromTheBubble() {
        // Pending work runs first, so the bubble is showing before it is checked and tapped.
        host.idle();
        assertTrue(record.isBubbleShown());
        // The first tap on rl_record starts a recording, which still needs the user's consent.
        assertTrue(host.tap(R.id.rl_record));
        assertTrue(host.answerConsent(true));
        assertTrue(record.isRecording());
        host.pass(Duration.ofMillis(1200));
    }

    /** A second tap stops it. */
    private void stopFromTheBubble() {
        assertTrue(host.tap(R.id.rl_record));
        // isRecording turns false right at the tap; the result reaches the bubble's callback
        // later.
        assertFalse(record.isRecording());
    }

    @Test
    public void freeRecordHandsTheRecordingToTheGame() {
        // FreeRecord must be set before showRecordBubbleV2, whose callback, ends(), receives the
        // result of a recording the player makes from the bubble.
        record.setRecordStrategyType(RecordStrategyType.FreeRecord, null);
        record.showRecordBubbleV2(ends());
        host.idle();
        // While the free window is up, switching strategy is refused with currentFreeWindowShown.
        record.setRecordStrategyType(RecordStrategyType.AutoRecord, answers());
        assertEquals(RecordException.currentFreeWindowShown, code(answer.get()));
        TextView time = host.view(R.id.tv_record_time);
        // Before any recording, the bubble shows the idle icon and hides its time text.
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.iv_record_icon).getVisibility());

        startFromTheBubble();
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.iv_recording_icon).getVisibility());
        // The time text is formatted from a duration 500 ms ahead of getRecordDuration: at 1200 ms
        // counted, it shows the formatting of 1700 ms.
        assertEquals(VideoUtils.formatDuration(record.getRecordDuration() + 500), time.getText().toString());
        record.showRecordBubbleV2(answers());
        // A second show while the bubble is recording is refused with currentStateRecording rather
        // than opening another window.
        assertEquals(RecordException.currentStateRecording, code(answer.get()));
        stopFromTheBubble();
        assertTrue(host.await(() -> ended.get() != null));
        assertTrue("a result: " + ended.get(), ended.get() instanceof RecordResult);
        assertRecorded((RecordResult) ended.get(), 1200, ScreenCaptureServiceV2.class);
        // With default settings, a free recording goes only to the game's callback and is not
        // saved into the video list.
        assertTrue(videos().isEmpty());
        // The bubble's outcome is logged as record_popball_result with result success.
        assertTrue(host.logs.toString(), host.logs.stream().anyMatch(
                log -> log.startsWith("record_popball_result ") && log.contains("\"result\":\"success\"")));

        record.hideRecordBubble(answers());
        host.idle();
        // hideRecordBubble answers TRUE once the window is gone, and the bubble's root view is no
        // longer found.
        assertEquals(Boolean.TRUE, answer.get());
        assertFalse(record.isBubbleShown());
        assertNull(host.view(R.id.rl_record));
        // The bubble goes with the activity it shows on.
        record.showRecordBubble(null);
        host.idle();
        // Pausing, stopping and destroying the game activity takes the freshly shown bubble away
        // with it.
        host.game.pause().stop().destroy();
        assertFalse(record.isBubbleShown());
    }

    @Test
    public void theBubbleWindowIsAddedOnceAndAgainAfterItIsHidden() {
        // ScreenRecordedWindow is driven directly here: two shows in a row, a hide, then a show
        // again.
        ScreenRecordedWindow window = new ScreenRecordedWindow(host.game.get());
        window.setWindowVisible(true);
        window.setWindowVisible(true);
        host.idle();
        window.setWindowVisible(false);
        host.idle();
        window.setWindowVisible(true);
        host.idle();
        // Still one child after a duplicate show and a re-show, so the content is not added twice.
        assertEquals(1, window.getChildCount());
        assertNotNull(host.view(R.id.rl_record));
        window.setWindowVisible(false);
        host.idle();
        // A hide after the re-show removes the view again.
        assertNull(host.view(R.id.rl_record));
    }

    @Test
    public void freeRecordIsSavedWhenTheSettingsSaySo() {
        // With the free-record callback off and auto-save on, the bubble's recording is saved
        // rather than handed to the game.
        host.settings("{\"enable_free_record_callback\":false,\"is_free_record_to_auto_save\":true}");
        record.setRecordStrategyType(RecordStrategyType.FreeRecord, null);
        record.showRecordBubble(answers());
        assertEquals(Boolean.TRUE, answer.get());
        startFromTheBubble();
        stopFromTheBubble();
        // Saving is asynchronous, so the list is fetched again on each poll until the clip shows
        // up.
        assertTrue(host.await(() -> !videos().isEmpty()));
        // About 1200 ms, within the same 400 ms slack as assertRecorded.
        assertEquals(1200, videos().get(0).getDuration(), 400);
        record.hideRecordBubble(null);
        // With no bubble, hiding it stops a recording the game started, with that stop's one answer.
        ((FreeRecordController) record).freeRecordStart(null);
        // A recording the game starts in free mode needs consent like any other.
        assertTrue(host.answerConsent(true));
        // Collects every answer in a thread-safe list, so the check below proves that hiding
        // answered exactly once.
        List<Object> hidden = new CopyOnWriteArrayList<>();
        record.hideRecordBubble((result, e) -> hidden.add(e == null ? result : e));
        host.idle();
        assertFalse(record.isRecording());
        // One answer, TRUE, covers both the stop of the recording and the hide.
        assertEquals("[true]", hidden.toString());
    }

    /** Saves the recording; the answer comes on the main thread. */
    private Object save(RecordResult result) {
        // Set inside the callback: true only when the callback runs on the main looper.
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        // answers() clears answer and gives the wrapper its target; the wrapper records the
        // thread, then forwards the video or error.
        RecordCallback<Video> saved = answers();
        record.saveRecord(result, (video, e) -> {
            onMain.set(Looper.myLooper() == Looper.getMainLooper());
            saved.onResult(video, e);
        });
        assertTrue(host.await(() -> answer.get() != null));
        assertEquals(Boolean.TRUE, onMain.get());
        return answer.get();
    }

    @Test
    public void saveListAndDeleteTheRecording() throws Exception {
        startAuto();
        host.pass(Duration.ofSeconds(1));
        RecordResult result = stopAuto();
        RecordFileManageService files = host.service(RecordFileManageService.class);
        Video saved = (Video) save(result);
        // A saved video keeps the result's duration and moves to the archive directory under the
        // same file name.
        assertEquals(result.getDuration(), saved.getDuration());
        assertEquals(new File(files.getArchiveDir(host.app), new File(result.getVideoPath()).getName()).getPath(),
                saved.getVideoPath());
        assertTrue(new File(saved.getVideoPath()).isFile());
        // An older clip, its time in its name, is listed after the newer one.
        File clip = new File(files.getTempDir(host.app), "clip_1700000000000.mp4");
        // A one-byte file is enough to be saved and listed.
        Files.write(clip.toPath(), new byte[]{1});
        Video older = (Video) save(new RecordResult(clip.getPath(), 1000));
        // The record time is read back from the number in the file name.
        assertEquals(1700000000000L, older.getRecordTime());
        // Listing order is newest first: the clip just recorded, then the older one.
        assertEquals(List.of(saved, older), videos());

        // Deleting answers TRUE asynchronously, removes the file and drops the video from the
        // list.
        record.deleteVideo(saved, answers());
        assertTrue(host.await(() -> answer.get() != null));
        assertEquals(Boolean.TRUE, answer.get());
        assertFalse(new File(saved.getVideoPath()).exists());
        assertEquals(List.of(older), videos());
        // A result whose file does not exist fails to save with fileSaveError.
        assertEquals(RecordException.fileSaveError,
                code(save(new RecordResult(new File(files.getTempDir(host.app), "gone_1.mp4").getPath(), 1000))));
    }

    @Test
    public void aRecordingStartedBeforeTheLastOneEndedRunsOnToItsOwnEnd() {
        startAuto();
        host.pass(Duration.ofSeconds(1));
        // Stops without waiting, then starts again at once, before the first recording's callback
        // has fired.
        record.stopRecord(null);
        AtomicReference<Object> next = new AtomicReference<>();
        record.startRecord((result, e) -> next.set(e == null ? result : e));
        assertTrue(host.answerConsent(true));
        // The first recording still ends through its own callback, ended, while the new one keeps
        // running.
        assertTrue(host.await(() -> ended.get() != null));
        assertTrue(record.isRecording());
        host.pass(Duration.ofSeconds(1));
        record.stopRecord(null);
        assertTrue(host.await(() -> next.get() != null));
        // The second recording reports its result to its own callback, next.
        assertTrue("a result: " + next.get(), next.get() instanceof RecordResult);
    }

    @Test
    public void aRecorderThatFailsToStopEndsTheRecordingWithAnError() throws Exception {
        startAuto();
        host.pass(Duration.ofSeconds(1));
        // The recorder cannot write its file when it stops.
        File temp = new File(host.service(RecordFileManageService.class).getTempDir(host.app));
        // Files.delete refuses a non-empty directory, so the files are deleted first, then the
        // directory.
        for (File file : temp.listFiles()) {
            Files.delete(file.toPath());
        }
        Files.delete(temp.toPath());
        record.stopRecord(null);
        assertTrue(host.await(() -> ended.get() != null));
        assertEquals(RecordException.mediaEncodeError, code(ended.get()));
    }

    @Test
    public void aRecordingUnderOneSecondIsTooShort() {
        startAuto();
        // 300 ms is under a second, so the stop ends the job with recordDurationTooShort and
        // nothing is left running.
        host.pass(Duration.ofMillis(300));
        record.stopRecord(null);
        assertTrue(host.await(() -> ended.get() != null));
        assertEquals(RecordException.recordDurationTooShort, code(ended.get()));
        assertFalse(record.isRecording());
    }

    @Test
    public void eachStrategyRefusesTheOthersCalls() {
        // Under the default AutoRecord, every bubble call is refused with recordStrategyNotMatch
        // and no bubble appears.
        record.showRecordBubble(answers());
        assertEquals(RecordException.recordStrategyNotMatch, code(answer.get()));
        record.hideRecordBubble(answers());
        assertEquals(RecordException.recordStrategyNotMatch, code(answer.get()));
        record.showRecordBubbleV2(answers());
        assertEquals(RecordException.recordStrategyNotMatch, code(answer.get()));
        assertFalse(record.isBubbleShown());
        // Under FreeRecord it is the other way round: startRecord and stopRecord are refused and
        // nothing records.
        record.setRecordStrategyType(RecordStrategyType.FreeRecord, null);
        record.startRecord(answers());
        assertEquals(RecordException.recordStrategyNotMatch, code(answer.get()));
        assertFalse(record.isRecording());
        record.stopRecord(answers());
        assertEquals(RecordException.recordStrategyNotMatch, code(answer.get()));
    }

    @Test
    public void refusedConsentEndsTheRecordingUnstarted() {
        record.startRecord(ends());
        // Refusing consent ends the job with userRejectMediaProjection, and no capture service is
        // started.
        assertTrue(host.answerConsent(false));
        assertTrue(host.await(() -> ended.get() != null));
        assertEquals(RecordException.userRejectMediaProjection, code(ended.get()));
        assertFalse(record.isRecording());
        assertNull(ShadowHostContext.service(ScreenCaptureServiceV2.class));
    }

    @Test
    public void tooLittleFreeStorageRefusesTheStartOrEndsTheRecording() {
        Device.setFreeStorageMb(500);
        record.startRecord(ends());
        // With 500 MB free, the refusal is already there with no await before the check, so the
        // start fails at once.
        assertEquals(RecordException.diskSpaceNotEnough, code(ended.get()));
        assertFalse(record.isRecording());
        // Cleared so the await below waits for the second recording's end, not the refused start.
        ended.set(null);
        // With 2048 MB free, the start goes through.
        Device.setFreeStorageMb(2048);
        startAuto();
        host.pass(Duration.ofSeconds(1));
        // Storage falling to 500 MB in the middle of a recording ends it with the same error.
        Device.setFreeStorageMb(500);
        host.pass(Duration.ofMillis(600));
        assertTrue(host.await(() -> ended.get() != null));
        assertEquals(RecordException.diskSpaceNotEnough, code(ended.get()));
        assertFalse(record.isRecording());
    }

    @Test
    public void theGameActivityStoppingEndsTheRecording() {
        startAuto();
        host.pass(Duration.ofSeconds(1));
        // Pausing and stopping the game activity, without destroying it, is enough to end the
        // recording with userExitGamePage.
        host.game.pause().stop();
        assertTrue(host.await(() -> ended.get() != null));
        assertEquals(RecordException.userExitGamePage, code(ended.get()));
        assertFalse(record.isRecording());
    }
}
