/*
 * Exercises the screen-record video encoder path under Robolectric. It covers codec lookup, the
 * choice between the sync and async encoder core, sample writing into the track muxer, codec error
 * reporting, and concurrent muxer stops. Tests register fake encoders with ShadowMediaCodecList
 * through encoder() and read results from two shared sinks: the RecordingMonitor set as the
 * monitor implementation and the posted list, which the EventBus fills with every UlienRecordEvent
 * and UlienRecordError. setUp attaches both sinks before any core is built. tearDown detaches them
 * and resets the async and ignore-errors settings, so one test's SettingsManager changes do not
 * reach the next.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.codec.IVideoEncoderCore;
import com.bytedance.ttgame.record.video.codec.Quality;
import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Collects monitor events; the async-setting test reads the "ulien_create_video_encoder" event
     * from it.
     */
    private final RecordingMonitor monitor = new RecordingMonitor();
    /**
     * Receives events in posting order, and the tests check the first and last entries, so that
     * order matters.
     */
    private final List<Object> posted = new ArrayList<>();
    /**
     * Kept in a field so tearDown unsubscribes the very object setUp subscribed; writing
     * posted::add again would create a different subscriber object.
     */
    private final EventBus.EventSubscriber subscriber = posted::add;

    /**
     * Builds a fake encoder whose only profile is AVC High at level 5.2, with surface input and a
     * format of maxWidth by maxHeight. The hardware flag sets hardware-accelerated and
     * software-only to opposite values, so each fake is exactly one kind.
     */
    private static MediaCodecInfo encoder(String mime, String name, boolean hardware, int maxWidth, int maxHeight) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, maxWidth, maxHeight))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build();
    }

    @Before
    public void setUp() {
        MonitorManager.getInstance().setMonitorImpl(monitor);
        EventBus.getInstance().subscribe(subscriber, UlienRecordEvent.class);
        EventBus.getInstance().subscribe(subscriber, UlienRecordError.class);
    }

    @After
    public void tearDown() throws Exception {
        MonitorManager.getInstance().removeMonitor(monitor);
        EventBus.getInstance().unsubscribe(subscriber);
        // Restores async off and an empty ignore value for codec_output_format_changed, undoing
        // the parseJSON calls made inside the tests.
        SettingsManager.parseJSON(new JSONObject("{\"enable_async_encoder\":0,"
                + "\"ignore_codec_errors\":{\"codec_output_format_changed\":\"\"}}"));
    }

    @Test
    public void codecUtilsPrefersAHardwareEncoderThatFitsTheSize() throws Exception {
        // MediaCodecList reads its codecs once per test, so all of them are added first.
        ShadowMediaCodecList.addCodec(encoder("video/hevc", "c2.android.hevc.encoder", false, 4096, 4096));
        ShadowMediaCodecList.addCodec(encoder("video/hevc", "c2.small.hevc.encoder", true, 640, 480));
        ShadowMediaCodecList.addCodec(encoder("video/hevc", "c2.vendor.hevc.encoder", true, 1920, 1080));
        // For 720x1280 only the 1920x1080 hardware encoder is expected, none for 3840x2160, while
        // findCompatibleEncoder still returns the software one.
        assertEquals("c2.vendor.hevc.encoder", CodecUtils.findHardwareEncoder("video/hevc", 720, 1280, 30).getName());
        assertNull(CodecUtils.findHardwareEncoder("video/hevc", 3840, 2160, 30));
        assertEquals("c2.android.hevc.encoder", CodecUtils.findCompatibleEncoder("video/hevc").getName());

        try {
            // With only the HEVC fakes registered, create is expected to throw and to have posted
            // ERROR_ENCODER_NOT_FOUND as the first event.
            IVideoEncoderCore.create(new VideoTrackSource(folder.newFile().getPath()), Quality.High, 1080, 2340, 30);
            fail();
        } catch (RuntimeException expected) {
            assertEquals(UlienRecordError.ERROR_ENCODER_NOT_FOUND, ((UlienRecordError) posted.get(0)).code);
        }
    }

    @Test
    public void encoderCoreFollowsTheAsyncSetting() throws Exception {
        ShadowMediaCodecList.addCodec(encoder("video/avc", "c2.vendor.avc.encoder", true, 1920, 1080));
        IVideoEncoderCore core = IVideoEncoderCore.create(new VideoTrackSource(folder.newFile().getPath()), Quality.High, 1080, 2340, 60);
        assertTrue(core instanceof MediaCodecVideoEncoder);
        // The create event carries the chosen codec name under category and the final format text
        // under extra.
        JSONObject created = monitor.event("ulien_create_video_encoder");
        assertEquals("c2.vendor.avc.encoder", created.getJSONObject("category").getString("codec_name"));
        // High keeps the long edge at 1280; the short edge 1080 * 1280 / 2340 is rounded to even.
        assertTrue(created.getJSONObject("extra").getString("codec_format").contains("width=592"));

        // Only this setting changes between the two create calls, so it alone selects
        // VideoAsyncEncoderCore; that core is released here because tearDown only resets settings.
        SettingsManager.parseJSON(new JSONObject("{\"enable_async_encoder\":1}"));
        core = IVideoEncoderCore.create(new VideoTrackSource(folder.newFile().getPath()), Quality.High, 1080, 2340, 60);
        assertTrue(core instanceof VideoAsyncEncoderCore);
        ((VideoAsyncEncoderCore) core).release();
    }

    @Test
    public void syncEncoderWritesSamplesAndReportsTheFileAtTheEnd() throws Exception {
        String path = folder.getRoot() + "/sync.mp4";
        VideoTrackSource muxer = new VideoTrackSource(path);
        // Built directly from a codec info and format(), skipping the codec lookup.
        MediaCodecVideoEncoder encoder = new MediaCodecVideoEncoder(muxer, encoder("video/avc", "c2.vendor.avc.encoder", true, 1920, 1080), format());
        ByteBuffer sample = ByteBuffer.wrap(new byte[]{1, 2, 3, 4});
        encoder.encodeBuffer(muxer, false, sample, 4, 1000);
        encoder.encodeBuffer(muxer, false, sample, 4, 34000);
        // Two 4-byte samples give 8 written bytes, and a duration of 34000 - 1000 = 33000 µs, the
        // span from the first to the last timestamp.
        assertEquals(8, muxer.getVideoTrack().getWrittenBytes());
        assertEquals(33000, muxer.getVideoTrack().getDurationUs());

        // An end-of-stream call with size 0 is expected to post EVENT_ENCODING_VIDEO_END, carrying
        // the file path, as the last event.
        encoder.encodeBuffer(muxer, true, sample, 0, 67000);
        UlienRecordEvent end = (UlienRecordEvent) posted.get(posted.size() - 1);
        assertEquals(UlienRecordEvent.EVENT_ENCODING_VIDEO_END, end.code);
        assertEquals(path, end.data);
        assertEquals(UlienRecordEvent.EVENT_START_ENCODING_VIDEO, ((UlienRecordEvent) posted.get(0)).code);
    }

    @Test
    public void asyncEncoderKeepsItsTrackWhenASecondFormatChangeIsIgnored() throws Exception {
        VideoTrackSource muxer = new VideoTrackSource(folder.getRoot() + "/async.mp4");
        // One-slot handoff from the codec callback thread to the test thread; held is also the
        // lock and wait object.
        final MediaCodec[] held = new MediaCodec[1];
        final int[] heldIndex = new int[1];
        VideoAsyncEncoderCore core = new VideoAsyncEncoderCore(muxer, encoder("video/avc", "c2.vendor.avc.encoder", true, 1920, 1080), format()) {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // Stands in for the surface: the first buffer is fed at once, later ones on demand.
                synchronized (held) {
                    held[0] = codec;
                    heldIndex[0] = index;
                    held.notifyAll();
                }
            }
        };
        // Waiting for the first 4 bytes ensures the track exists and has output before the manual
        // format change arrives.
        feed(held, heldIndex, 1000);
        awaitWritten(muxer, 4);
        try {
            // Called directly with a null codec; it is expected to throw while the ignore setting
            // is empty.
            core.onOutputFormatChanged(null, MediaFormat.createVideoFormat("video/avc", 1280, 720));
            fail("a second format change is an error unless the settings ignore it");
        } catch (RuntimeException expected) {
        }
        // Listing format_changed_twice under codec_output_format_changed lets the same call pass.
        // The second frame then bringing the total to 8 bytes shows the same track kept writing.
        SettingsManager.parseJSON(new JSONObject("{\"ignore_codec_errors\":{\"codec_output_format_changed\":\"format_changed_twice\"}}"));
        core.onOutputFormatChanged(null, MediaFormat.createVideoFormat("video/avc", 1280, 720));
        feed(held, heldIndex, 2000);
        awaitWritten(muxer, 8);
        core.release();
    }

    @Test
    public void aCodecErrorIsReportedToTheRecorder() throws Exception {
        VideoAsyncEncoderCore core = new VideoAsyncEncoderCore(new VideoTrackSource(folder.getRoot() + "/error.mp4"),
                encoder("video/avc", "c2.vendor.avc.encoder", true, 1920, 1080), format());
        // CodecException is built by reflection with error code 0, action code 0 and detail "hw".
        core.onError(null, ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "hw")));
        // Runs whatever the error handler posted to the main looper before the event list is
        // checked.
        ShadowLooper.idleMainLooper();
        // The message shows every posted event if the expected error code is absent.
        assertTrue(posted.toString(), posted.stream().anyMatch(event -> event instanceof UlienRecordError
                && ((UlienRecordError) event).code == UlienRecordError.ERROR_UNEXPECTED_ERROR_IN_VIDEO_ENCODING));
    }

    @Test
    public void twoStopsAtOnceReleaseTheMuxerOnce() throws Exception {
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(folder.getRoot() + "/stops.mp4");
        // One track is added before start, as start would need.
        muxer.addTrack(format());
        List<Throwable> failed = new CopyOnWriteArrayList<>();
        List<Thread> stops = new ArrayList<>();
        Logger.ILogger logger = new TelemetryTest.TextLogger() {
            @Override
            public int d(String tag, String msg) {
                // start holds the write lock here, so both stops pass the unlocked check and wait.
                for (int i = 0; i < 2 && msg.equals("muxer start"); i++) {
                    Thread stop = new Thread(() -> {
                        try {
                            muxer.stop();
                        } catch (Throwable t) {
                            failed.add(t);
                        }
                    });
                    stops.add(stop);
                    stop.start();
                    while (stop.isAlive() && stop.getState() != Thread.State.WAITING) Thread.yield();
                }
                return 0;
            }
        };
        // The logger is removed in finally so later tests do not start stop threads even if start
        // throws.
        Logger.setLogger(logger);
        try {
            muxer.start();
        } finally {
            Logger.removeLogger(logger);
        }
        // Both stops must finish without a throwable and leave the muxer released.
        for (Thread stop : stops) stop.join();
        assertTrue(failed.toString(), failed.isEmpty());
        assertTrue(muxer.isReleased());
    }

    /**
     * Waits up to 5 s, in 100 ms slices, for a buffer published by the overridden callback, then
     * clears the slot so the next feed waits for a fresh buffer. It queues 4 bytes at ptsUs with
     * no flags. If nothing arrives in time, codec stays null and the next line throws, failing the
     * test.
     */
    private static void feed(MediaCodec[] held, int[] heldIndex, long ptsUs) throws InterruptedException {
        synchronized (held) {
            long deadline = System.currentTimeMillis() + 5000;
            while (held[0] == null && System.currentTimeMillis() < deadline) held.wait(100);
            MediaCodec codec = held[0];
            held[0] = null;
            codec.getInputBuffer(heldIndex[0]).put(new byte[]{1, 2, 3, 4});
            codec.queueInputBuffer(heldIndex[0], 0, 4, ptsUs, 0);
        }
    }

    /**
     * Polls every 10 ms for up to 5 s until the track exists and holds at least the given bytes.
     * The final exact check also fails when more bytes were written.
     */
    private static void awaitWritten(VideoTrackSource muxer, long bytes) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while ((muxer.getVideoTrack() == null || muxer.getVideoTrack().getWrittenBytes() < bytes)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(bytes, muxer.getVideoTrack().getWrittenBytes());
    }

    private static MediaFormat format() {
        // 1280x720 AVC at 2 Mbit/s and 30 fps, with surface input and a key frame every second.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }
}
