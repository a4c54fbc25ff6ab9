package jaldalix.optional.screenrecord;

import android.opengl.EGL14;
import android.view.Surface;

/**
 * An EGL window surface over an Android Surface, such as an encoder's input or a preview. With
 * releaseSurface the Surface is released along with it.
 */
public class EglWindowSurface extends SizedRenderBase {
    private Surface surface;
    private final boolean releaseSurface;

    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        int[] attributes = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface, attributes, 0);
        checkSurface("eglCreateWindowSurface");
    }

    @Override
    public void release() {
        super.release();
        if (surface != null && releaseSurface) {
            surface.release();
        }
        surface = null;
    }
}
