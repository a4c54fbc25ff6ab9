/*
 * Sets up EGL14 for this package's GL work: the default display is initialized, then a context
 * with an 8-bit RGBA config is created, at GLES 3 first when asked and at GLES 2 if that gave
 * nothing. The constructor throws if the display or both context attempts fail. The display,
 * config and context fields are package-visible so surfaces such as EglWindowSurface are created
 * against them; release tears them down and leaves the object unusable.
 */
package jaldalix.optional.screenrecord;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;

/**
 * An EGL display, config and context on the calling thread, sharing textures with the given
 * context. FLAG_TRY_GLES3 asks for a GLES 3 context and falls back to GLES 2.
 */
public class EglCore {
    /**
     * Adds EGL_RECORDABLE_ANDROID to the config request, so surfaces made from it can feed a video
     * encoder.
     */
    public static final int FLAG_RECORDABLE = 1;
    public static final int FLAG_TRY_GLES3 = 2;

    EGLDisplay display;
    EGLConfig config;
    EGLContext context;

    public EglCore(EGLContext sharedContext, int flags) {
        // Null is treated as no sharing.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        if ((flags & FLAG_TRY_GLES3) != 0) {
            createContext(sharedContext, flags, 3);
        }
        // Also reached when the GLES 3 attempt failed, since createContext leaves context null on
        // failure.
        if (context == null) {
            createContext(sharedContext, flags, 2);
        }
        if (context == null) {
            throw new RuntimeException("unable to create EGL context, error 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    private void createContext(EGLContext sharedContext, int flags, int glVersion) {
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, glVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                (flags & FLAG_RECORDABLE) != 0 ? EGLExt.EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // No matching config is not an error here; context stays null and the constructor tries
        // the next version or throws.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return;
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE};
        EGLContext created = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttributes, 0);
        // The fields are set only on full success, so a failed attempt leaves config and context
        // unset.
        if (created != null && created != EGL14.EGL_NO_CONTEXT && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
            config = configs[0];
            context = created;
        }
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // Reset even when the display was never valid, so a second release skips the EGL calls.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }
}
