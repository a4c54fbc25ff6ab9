/*
 * Checks the VideoUtils file helpers: listing recorded .mp4 files, taking a file's time from its
 * name or else its modification time, and reading durations, including the MediaPlayer fallback
 * and the async form. Robolectric's ShadowMediaPlayer supplies the durations. The test also counts
 * players and open file descriptors to confirm each read releases what it opened.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsRecordedFilesAndReadsTheirTimeFromTheName() throws Exception {
        File video = folder.newFile("record_1700000000000.mp4");
        folder.newFile("notes.txt");
        folder.newFolder("clip.mp4");

        // Only the regular .mp4 file is expected; the text file and the directory named clip.mp4
        // are both excluded.
        List<File> files = VideoUtils.listVideoFiles(folder.getRoot().getPath());

        assertEquals(1, files.size());
        assertEquals(video.getPath(), files.get(0).getPath());
        // The number after "record_" is read as milliseconds. plain.mp4 lacks it, so the time
        // falls back to lastModified and the date text is "unknown".
        assertEquals(1700000000000L, VideoUtils.getFileTime(video));
        File unnamed = folder.newFile("plain.mp4");
        assertEquals(unnamed.lastModified(), VideoUtils.getFileTime(unnamed));
        assertEquals("unknown", VideoUtils.getFileDateText(unnamed));
        // A missing directory yields an empty list rather than an error.
        assertEquals(0, VideoUtils.listVideoFiles(folder.getRoot().getPath() + "/missing").size());
    }

    @Test
    public void durationFallsBackToThePlayerAndIsNeverNegative() throws Exception {
        File video = folder.newFile("record_1700000000000.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Eight bytes that open an MP4 ftyp box and nothing more; the expected duration equals
            // the player info registered next.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(125999, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assertEquals(125999, VideoUtils.getVideoDuration(video));
        // 125999 ms is 2 min 5.999 s, and the test expects it shown as "02:05".
        assertEquals("02:05", VideoUtils.formatDuration(VideoUtils.getVideoDuration(video)));
        // Empty and missing files are both expected to give 0.
        assertEquals(0, VideoUtils.getVideoDuration(folder.newFile("empty.mp4")));
        assertEquals(0, VideoUtils.getVideoDuration(new File(folder.getRoot(), "missing.mp4")));
        // Neither player can open this one, so the retry runs too.
        File unknown = folder.newFile("record_1.mp4");
        Files.write(unknown.toPath(), new byte[]{1});
        assertEquals(0, VideoUtils.getVideoDuration(unknown));
        // Exactly four players are expected across these calls, each ended, with no descriptor
        // left open on either file.
        assertEquals(4, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        assertEquals(0, openDescriptors(video) + openDescriptors(unknown));

        // One-element arrays let the callback lambda write results. The loop polls up to 500 times
        // at 10 ms each, idling the main looper every pass so a callback posted there can run. The
        // duration must arrive on the main thread.
        long[] async = {-1};
        boolean[] onMain = {false};
        VideoUtils.getDurationAsync(video, duration -> {
            async[0] = duration;
            onMain[0] = Thread.currentThread() == android.os.Looper.getMainLooper().getThread();
        });
        for (int i = 0; i < 500 && async[0] < 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(125999, async[0]);
        assertTrue(onMain[0]);
    }

    private static long openDescriptors(File file) throws IOException {
        // The canonical path is used because /proc/self/fd links resolve to real paths; entries
        // whose link cannot be read count as no match.
        Path path = file.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }
}
