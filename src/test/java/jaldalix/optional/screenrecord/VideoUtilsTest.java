package jaldalix.optional.screenrecord;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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
}
