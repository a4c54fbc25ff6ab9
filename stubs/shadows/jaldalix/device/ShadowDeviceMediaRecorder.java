// Stand-in for the device's media recorder: what it records from start to stop is written to its
// output file when it stops, as an MP4 whose header holds the recorded time.
package jaldalix.device;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {
    private long startedAtMs = -1;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAtMs = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
        if (startedAtMs < 0) {
            throw new IllegalStateException("stop called before start");
        }
        super.stop();
        long durationMs = SystemClock.elapsedRealtime() - startedAtMs;
        startedAtMs = -1;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(Mp4.withDuration(durationMs));
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e.getMessage(), e);
        }
    }
}
