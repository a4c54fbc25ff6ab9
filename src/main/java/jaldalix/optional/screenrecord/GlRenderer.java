/*
 * Holds the capture settings shared by the concrete renderers and adapts capture callbacks to
 * them. onCaptureStart decodes the flags and stores the EGL context, size and rotation,
 * onCaptureRecv forwards each texture to the subclass, and onCaptureStop releases.
 * createRendererProgram turns the stored settings into a render program. The glHandler field is
 * owned here: release asks the handler to tear down and then clears the field.
 */
package jaldalix.optional.screenrecord;

import android.opengl.EGLContext;

import com.bytedance.ttgame.record.video.CaptureConsumer;
import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.base.Recyclable;
import com.bytedance.ttgame.record.video.gl.FrameRenderingProgram;
import com.bytedance.ttgame.record.video.gl.TextureChangeListener;
import com.bytedance.ttgame.record.video.utils.UlienLog;

public abstract class GlRenderer implements CaptureConsumer, Recyclable, TextureChangeListener {
    private static final String TAG = "GlRenderer";

    protected EGLContext eglContext;
    protected GlHandler glHandler;

    /**
     * Set by a subclass once it has sent the init command to its handler.
     */
    protected boolean glInitialized = false;
    protected boolean srgbEnabled = false;
    protected boolean mirrorVertical = false;
    protected boolean mirrorHorizontal = false;

    protected int captureWidth;
    protected int captureHeight;
    protected int captureRotation;

    public String threadName;

    public GlRenderer(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public void onEglContextCreated(EGLContext context, int width, int height, int flags) {
        this.eglContext = context;
        setCaptureSize(width, height);
        setCaptureRotate(flags);
    }

    public boolean isSRGB() {
        return srgbEnabled;
    }

    public void setSRGB(boolean enableSRGB) {
        this.srgbEnabled = enableSRGB;
    }

    public void enableImageMirror(boolean vertical, boolean horizontal) {
        this.mirrorVertical = vertical;
        this.mirrorHorizontal = horizontal;
    }

    public void setCaptureSize(int width, int height) {
        this.captureWidth = width;
        this.captureHeight = height;
    }

    public void setCaptureRotate(int rotate) {
        this.captureRotation = rotate;
    }

    @Override
    public void release() {
        if (glHandler != null) {
            glHandler.notifyGlRelease();
            glHandler = null;
        }
    }

    @Override
    public boolean isRecycled() {
        // A renderer with no handler, or whose handler has no EGL core, counts as recycled.
        return glHandler == null || glHandler.isRelease();
    }

    @Override
    public final void onCaptureStart(EGLContext eglContext, int id, int width, int height, int rotation, int flags) {
        // Bit 0x1 turns sRGB on. Vertical mirroring is on unless bit 0x2 is set, and horizontal
        // mirroring is always off here. For example, flags 1 give sRGB with a vertical mirror, and
        // flags 3 give sRGB with no mirror.
        setSRGB((flags & 0x1) != 0);
        enableImageMirror((flags & 0x2) == 0, false);
        onEglContextCreated(eglContext, width, height, rotation);
    }

    @Override
    public final void onCaptureRecv(int texId, int width, int height, int textureTarget) {
        onTextureUpdated(texId, width, height, textureTarget);
    }

    @Override
    public final void onCaptureStop() {
        release();
    }

    public FrameRenderingProgram createRendererProgram() {
        // Render mode bit flags passed to the rendering program
        int renderMode = FrameTextureRenderer.FLAG_ENABLED;
        if (mirrorVertical) {
            renderMode |= FrameTextureRenderer.FLAG_FLIP_Y;
            UlienLog.d(TAG, "enable vertical mirror");
        }
        if (mirrorHorizontal) {
            renderMode |= FrameTextureRenderer.FLAG_FLIP_X;
            UlienLog.d(TAG, "enable horizontal mirror");
        }
        if (srgbEnabled) {
            renderMode |= FrameTextureRenderer.FLAG_GAMMA_CORRECTION;
            UlienLog.d(TAG, "enable linear space to gamma");
        }

        if (SettingsManager.enableEmptyFrameTest) {
            renderMode |= FrameTextureRenderer.FLAG_EMPTY_FRAME_TEST;
            UlienLog.d(TAG, "enable empty frame test");
        }

        // Each enabled option adds one flag. For example, vertical mirror with sRGB gives
        // FLAG_ENABLED | FLAG_FLIP_Y | FLAG_GAMMA_CORRECTION, sized and rotated by the last
        // capture settings.
        return FrameTextureRenderer.create(
                renderMode,
                captureWidth,
                captureHeight,
                captureRotation);
    }
}
