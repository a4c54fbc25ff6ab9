// Stand-in for the device's media metadata reader: the duration comes from the MP4 header of the
// file it is given, and is absent for any other file.
package jaldalix.device;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowDeviceMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private long durationMs = -1;

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        super.setDataSource(fd, offset, length);
        try {
            durationMs = Mp4.durationMs(new FileInputStream(fd).readAllBytes());
        } catch (IOException e) {
            durationMs = -1;
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && durationMs >= 0) {
            return String.valueOf(durationMs);
        }
        return super.extractMetadata(keyCode);
    }
}
