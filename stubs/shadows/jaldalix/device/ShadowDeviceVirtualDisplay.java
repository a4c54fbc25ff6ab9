// Stand-in for a virtual display of the device: releasing it stops the mirroring into its surface.
package jaldalix.device;

import android.hardware.display.VirtualDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VirtualDisplay.class)
public class ShadowDeviceVirtualDisplay {
    @RealObject
    private VirtualDisplay realDisplay;

    @Implementation
    protected void release() {
        ReflectionHelpers.setField(this.realDisplay, "mSurface", null);
    }
}
