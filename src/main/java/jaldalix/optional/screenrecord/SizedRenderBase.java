/*
 * Wraps one EGL surface bound to a shared EglCore: createSurface makes an off-screen pbuffer of
 * the requested size and checks it, then makeCurrent, setPresentationTime and swapBuffers act on
 * that surface. release destroys it and resets the field, so createSurface can be called again.
 */
package jaldalix.optional.screenrecord;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL surface of the given core, off screen unless a subclass makes a window surface.
 */
public class SizedRenderBase {
    protected final EglCore eglCore;
    /**
     * Holds EGL_NO_SURFACE until createSurface succeeds, and again after release.
     */
    protected EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public SizedRenderBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public void createSurface(int width, int height) {
        // The attributes are key-value pairs closed by EGL_NONE. For example, 1280x720 gives
        // {EGL_WIDTH, 1280, EGL_HEIGHT, 720, EGL_NONE}.
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglCore.display, eglCore.config, attributes, 0);
        checkSurface("eglCreatePbufferSurface");
    }

    /**
     * Must run straight after the create call, because eglGetError reports the last EGL error on
     * this thread.
     */
    protected void checkSurface(String op) {
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException(op + " failed, error 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeCurrent() {
        // Uses the same surface for both drawing and reading.
        if (!EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context)) {
            throw new RuntimeException("eglMakeCurrent failed, error 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public int getWidth() {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglCore.display, eglSurface, EGL14.EGL_WIDTH, value, 0);
        return value[0];
    }

    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglCore.display, eglSurface);
    }

    public void release() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface);
        // Resetting the field stops later calls from using the destroyed handle.
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
