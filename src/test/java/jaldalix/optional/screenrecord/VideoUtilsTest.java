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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsRecordedFilesAndReadsTheirTimeFromTheName() throws Exception {
        File video = folder.newFile("record_1700000000000.mp4");
        folder.newFile("notes.txt");
        folder.newFolder("clip.mp4");

        List<File> files = VideoUtils.listVideoFiles(folder.getRoot().getPath());

        assertEquals(1, files.size());
        assertEquals(video.getPath(), files.get(0).getPath());
        assertEquals(1700000000000L, VideoUtils.getFileTime(video));
        File unnamed = folder.newFile("plain.mp4");
        assertEquals(unnamed.lastModified(), VideoUtils.getFileTime(unnamed));
        assertEquals("unknown", VideoUtils.getFileDateText(unnamed));
        assertEquals(0, VideoUtils.listVideoFiles(folder.getRoot().getPath() + "/missing").size());
    }

    @Test
    public void durationFallsBackToThePlayerAndIsNeverNegative() throws Exception {
        File video = folder.newFile("record_1700000000000.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(125999, 0));
        assertEquals(125999, VideoUtils.getVideoDuration(video));
        assertEquals("02:05", VideoUtils.formatDuration(VideoUtils.getVideoDuration(video)));
        assertEquals(0, VideoUtils.getVideoDuration(folder.newFile("empty.mp4")));
        assertEquals(0, VideoUtils.getVideoDuration(new File(folder.getRoot(), "missing.mp4")));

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
}
