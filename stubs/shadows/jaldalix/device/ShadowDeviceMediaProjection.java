// Stand-in for a projection of the device's screen: it mirrors the screen into the surface of the
// virtual display it creates, and tells its callbacks when it stops.
package jaldalix.device;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Every registered callback's onStop runs straight away inside stop(), since the handler passed
 * with it is ignored; Android instead delivers onStop on that handler, or on the registering
 * thread's looper.
 */
@Implements(MediaProjection.class)
public class ShadowDeviceMediaProjection {
    private final List<MediaProjection.Callback> callbacks = new ArrayList<>();
    private boolean stopped;

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.add(callback);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        if (stopped) {
            return null;
        }
        VirtualDisplay display = Shadow.newInstanceOf(VirtualDisplay.class);
        ReflectionHelpers.setField(display, "mSurface", surface);
        return display;
    }

    @Implementation
    protected void stop() {
        if (!stopped) {
            stopped = true;
            for (MediaProjection.Callback callback : new ArrayList<>(callbacks)) {
                callback.onStop();
            }
        }
    }
}
