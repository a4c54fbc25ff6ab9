/*
 * Renders captured textures onto a preview surface. Texture callbacks lazily create a
 * PreviewGlHandler, send it the EGL context once it is ready, and then queue each texture as a
 * pooled TextureFrame. In the handler's callbacks, each frame is drawn into an EGL window surface
 * built over the preview's Surface. That window surface is created on demand and dropped when the
 * preview goes away. The preview listener callbacks only set two atomic flags, previewReady and
 * previewDestroyed, which the handler reads on every frame.
 */
package jaldalix.optional.screenrecord;

import android.opengl.EGLContext;
import android.view.Surface;

import com.bytedance.ttgame.record.video.base.PreviewRender;
import com.bytedance.ttgame.record.video.gl.Frame;
import com.bytedance.ttgame.record.video.gl.FrameRenderingProgram;
import com.bytedance.ttgame.record.video.utils.UlienLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlPreviewRenderer extends GlRenderer
        implements PreviewRender.Listener {
    private static final String TAG = "GLPreviewRenderer";

    private PreviewRender preview;
    private AtomicBoolean previewReady = new AtomicBoolean(false);
    /** Set when the preview surface is destroyed, until the GL thread drops its window surface. */
    private AtomicBoolean previewDestroyed = new AtomicBoolean(false);

    public GlPreviewRenderer(PreviewRender preview) {
        super("Ulien_GL_Preview_Thread");
        UlienLog.i(TAG, "GLPreviewRenderer constructor");
        this.preview = preview;
        this.preview.setPreviewRenderListener(this);

        // Only a SurfacePreviewRender exposes a Surface. For any other preview, readiness waits
        // for onPreviewCreated.
        if (preview instanceof SurfacePreviewRender) {
            Surface previewSurface = ((SurfacePreviewRender) preview).getPreviewSurface();
            this.previewReady.set(previewSurface != null && previewSurface.isValid());
        }
    }

    @Override
    public void onTextureUpdated(int textureId, int width, int height, int textureTarget) {
        // Frames that arrive before the handler is ready are dropped, not buffered. The timestamp
        // passed here is always 0.
        if (prepareGlHandler()) {
            glHandler.notifyFrameUpdated(
                    TextureFrame.obtain(textureId, width, height, textureTarget,
                            0));
        }
    }

    /**
     * Runs on every texture. The handler is built on the first call, and the init command is sent
     * at most once, on the first call where the handler reports ready. That call sends init before
     * its own frame.
     */
    private boolean prepareGlHandler() {
        if (glHandler == null) {
            glHandler = new PreviewGlHandler(this);
        }
        boolean ready = glHandler.isReady();
        if (ready && !glInitialized) {
            glInitialized = true;
            glHandler.notifyGlInit(eglContext);
        }
        return ready;
    }

    @Override
    public void onPreviewCreated(PreviewRender render) {
        this.previewReady.set(true);
    }

    @Override
    public void onPreviewChanged(PreviewRender render, int width, int height) {
        UlienLog.i(TAG, "Preview Changed: width: " + width + ", height: " + height);
    }

    @Override
    public void onPreviewDestroy(PreviewRender render) {
        this.previewReady.set(false);
        this.previewDestroyed.set(true);
    }

    boolean isPreviewReady() {
        return previewReady.get();
    }

    Surface getPreviewSurface() {
        if (preview instanceof SurfacePreviewRender) {
            return ((SurfacePreviewRender) preview).getPreviewSurface();
        }
        return null;
    }

    @Override
    public void release() {
        super.release();
        // The base release queues the GL teardown first, and the preview's own release follows it.
        if (preview instanceof SurfacePreviewRender) {
            ((SurfacePreviewRender) preview).release();
        }
    }

    public static class PreviewGlHandler extends GlHandler {

        /**
         * Held weakly, so the handler does not keep the renderer reachable on its own.
         */
        private final WeakReference<GlPreviewRenderer> mRef;
        private EglWindowSurface eglWindowSurface;
        private FrameRenderingProgram renderProgram;
        /**
         * Advances by one for each frame drawn while the debug flash box is shown, which moves the
         * box across the surface.
         */
        private int flashBoxIndex;

        PreviewGlHandler(GlPreviewRenderer renderer) {
            super(renderer.threadName);
            this.flashBoxIndex = 0;
            this.mRef = new WeakReference<>(renderer);
        }

        @Override
        public void onGlInit(EGLContext context) {
            super.onGlInit(context);
        }

        @Override
        public void onRelease() {
            UlienLog.i(TAG, "onRelease");
            releaseEglWindowSurface();
            super.onRelease();
        }

        @Override
        public void onFrameUpdate(Frame frame) {
            // With no EGL core, either from a failed init or after release, the frame is not
            // drawn.
            if (isRelease()) {
                return;
            }

            if (frame instanceof TextureFrame) {
                GlPreviewRenderer glRender = mRef.get();
                // If the renderer is gone or the preview is not ready, the window surface is
                // released, so no window surface outlives its preview.
                if (glRender != null && glRender.isPreviewReady()) {
                    // A surface destroyed and created again since the last frame needs a new
                    // window surface.
                    if (glRender.previewDestroyed.getAndSet(false)) {
                        releaseEglWindowSurface();
                    }
                    // The window surface is made current and the render program is built only when
                    // the surface is created, and later frames reuse both. If the Surface is
                    // missing or invalid, nothing is drawn for this frame.
                    if (eglWindowSurface == null) {
                        Surface previewSurface = glRender.getPreviewSurface();
                        if (previewSurface != null && previewSurface.isValid()) {
                            eglWindowSurface = new EglWindowSurface(eglCore, previewSurface, false);
                            eglWindowSurface.makeCurrent();
                            renderProgram = glRender.createRendererProgram();
                        }
                    }
                    if (eglWindowSurface != null) {
                        renderProgram.drawFrame(frame);
                        if (UlienLog.showFlashBlock()) {
                            drawBox(flashBoxIndex++, eglWindowSurface.getWidth());
                        }
                        // Each frame is stamped with the current monotonic time before its buffer
                        // is swapped to the preview.
                        eglWindowSurface.setPresentationTime(System.nanoTime());
                        eglWindowSurface.swapBuffers();
                    }
                } else {
                    releaseEglWindowSurface();
                }
            }
            // The frame goes back to the pool whether it was drawn or skipped, so later textures
            // can reuse it.
            TextureFrame.recycle((TextureFrame) frame);
        }

        private void releaseEglWindowSurface() {
            if (eglWindowSurface != null) {
                eglWindowSurface.release();
                eglWindowSurface = null;
            }
        }
    }
}
