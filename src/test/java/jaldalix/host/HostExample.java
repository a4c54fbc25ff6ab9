/*
 * Runs one recording scenario of the screen-record service end to end on the Robolectric host,
 * chosen by system properties, and prints each call and callback as "call -> result". Host.start
 * loads the plug-in, and the settings and free storage are applied before the service is fetched.
 * Strategy and parameters are set, then recording starts through startRecord or a bubble tap, and
 * the consent answer follows. Time passes one second at a time, and the recording is stopped
 * unless its callback has already fired. Finally the result is saved, the videos are listed and
 * the first one is deleted before the host's logs are printed.
 */
package jaldalix.host;

import android.app.Activity;

import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;

import jaldalix.device.Device;
import jaldalix.plugin.screenrecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The start: a game SDK host loads the plug-in and a game records through IScreenRecordService.
 * Input, as system properties: strategy (AutoRecord or FreeRecord), capture (AndroidScreenCapture
 * or GameEngineCapture), quality (HIGH, MEDIUM, LOW), seconds to record, consent (granted or
 * refused), settings, the JSON of the record_feature_control_config setting, freeMb, the device's
 * free storage, end=exit, the game's activity stopping instead of the recording's stop, and
 * top=other, another activity on top of the game's when the game records.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * A property that is not set gives the default.
     */
    private static String input(String name, String otherwise) {
        return System.getProperty(name, otherwise);
    }

    /**
     * The error part is appended only when the callback passed an error.
     */
    private static void print(String call, Object result, Object error) {
        System.out.println(call + " -> " + result + (error == null ? "" : " error " + error));
    }

    @Test
    public void run() {
        Host host = Host.start();
        String settings = input("settings", "");
        // An empty value leaves the host's stored setting as it is.
        if (!settings.isEmpty()) {
            host.settings(settings);
        }
        // Integer.parseInt throws on a value that is not a whole number, which fails the run.
        Device.setFreeStorageMb(Integer.parseInt(input("freeMb", String.valueOf(Device.FREE_STORAGE_MB))));
        IScreenRecordService record = host.service(IScreenRecordService.class);
        print("isSupportRecord", record.isSupportRecord(), null);
        print("getRecordStrategyType", record.getRecordStrategyType(), null);

        // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not one
        // of the constants.
        RecordStrategyType strategy = RecordStrategyType.valueOf(input("strategy", "AutoRecord"));
        record.setRecordStrategyType(strategy, (ok, e) -> print("setRecordStrategyType " + strategy, ok, e));
        RecordParam param = RecordParam.Builder.builder()
                .setRecordQuality(RecordQuality.valueOf(input("quality", "MEDIUM")))
                .setRecordCaptureType(RecordCaptureType.valueOf(input("capture", "AndroidScreenCapture")))
                .build();
        record.setRecordParams(param, (ok, e) -> print("setRecordParams " + param.getQuality() + " "
                + param.getRecordCaptureType(), ok, e));

        // The extra activity is set up before recording starts, so it is the one on top when the
        // game records.
        if ("other".equals(input("top", ""))) {
            print("another activity on top of the game's", Robolectric.buildActivity(Activity.class).setup().get(), null);
        }
        AtomicReference<RecordResult> recorded = new AtomicReference<>();
        AtomicReference<Object> ended = new AtomicReference<>();
        // Both branches store the result. ended gets the error if there is one, else the result,
        // and the loops below use a set ended to tell that the callback fired.
        if (strategy == RecordStrategyType.AutoRecord) {
            record.startRecord((result, e) -> {
                print("startRecord", result, e);
                recorded.set(result);
                ended.set(e == null ? result : e);
            });
        } else {
            record.showRecordBubbleV2((result, e) -> {
                print("showRecordBubbleV2", result, e);
                recorded.set(result);
                ended.set(e == null ? result : e);
            });
            // Idling first lets the bubble appear before it is checked and tapped.
            host.idle();
            print("isBubbleShown", record.isBubbleShown(), null);
            print("tap bubble", host.tap(R.id.rl_record), null);
        }
        // Any value other than "refused" counts as granted.
        boolean granted = !"refused".equals(input("consent", "granted"));
        print("consent " + (granted ? "granted" : "refused"), host.answerConsent(granted), null);

        long seconds = Long.parseLong(input("seconds", "3"));
        // Time passes one second per round, and the loop stops early once the callback has fired.
        for (long s = 1; s <= seconds && ended.get() == null; s++) {
            host.pass(Duration.ofSeconds(1));
            print("after " + s + " s: isRecording", record.isRecording(), null);
            print("after " + s + " s: getRecordDuration", record.getRecordDuration(), null);
        }
        if (ended.get() == null) {
            // end=exit ends the recording by pausing and stopping the game's activity instead of
            // calling a stop method.
            if ("exit".equals(input("end", ""))) {
                host.game.pause().stop();
            } else if (strategy == RecordStrategyType.AutoRecord) {
                record.stopRecord((ok, e) -> print("stopRecord", ok, e));
            } else {
                // In FreeRecord, a second tap on the same bubble view takes the place of
                // stopRecord.
                print("tap bubble", host.tap(R.id.rl_record), null);
            }
            // Host.await gives up after 100 idle rounds, so a callback that never comes does not
            // hang the run.
            host.await(() -> ended.get() != null);
        }
        host.idle();
        print("isRecording", record.isRecording(), null);

        RecordResult result = recorded.get();
        if (result != null) {
            // Checks only that a file exists at the reported path.
            print("recorded file exists", new File(result.getVideoPath()).isFile(), null);
            AtomicReference<Video> saved = new AtomicReference<>();
            record.saveRecord(result, (video, e) -> {
                print("saveRecord", video, e);
                saved.set(video);
            });
            // saveRecord runs only when a result arrived, and this await waits for its callback.
            host.await(() -> saved.get() != null);
        }
        AtomicReference<List<Video>> videos = new AtomicReference<>();
        record.getRecordVideos((list, e) -> {
            print("getRecordVideos", list, e);
            videos.set(list);
        });
        host.await(() -> videos.get() != null);
        // Setting videos=keep skips the deletion of the first listed video.
        if (!videos.get().isEmpty() && !"keep".equals(input("videos", ""))) {
            record.deleteVideo(videos.get().get(0), (ok, e) -> print("deleteVideo", ok, e));
            host.idle();
        }
        // Prints everything the plug-in sent through the host's sendLog, in the order it was sent.
        for (String log : host.logs) {
            System.out.println("sendLog " + log);
        }
    }
}
