/*
 * Copies each rendered frame of the current GL context into an offscreen texture and hands that
 * texture to a consumer dispatcher for recording. init must run on the thread with the game's GL
 * context current. It rejects GL versions below 3.0, builds a texture attached to a framebuffer
 * sized by the capture quality, and starts the dispatcher with the current EGL context.
 * onFrameTextureUpdate then blits the bound read framebuffer into that texture for frames the FPS
 * monitor accepts, restoring the caller's bindings afterwards. Stops, init failures, frame
 * failures and immediate release all end in releaseCapture, which returns early once the released
 * flag is set, deletes the GL objects, stops the dispatcher and reports to the main thread through
 * the event bus.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.opengl.GLES30;

import com.bytedance.ttgame.record.video.CaptureConfig;
import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.base.RendererCapture;
import com.bytedance.ttgame.record.video.base.UlienCaptureError;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;
import com.bytedance.ttgame.record.video.share.CaptureConsumerDispatcher;
import com.bytedance.ttgame.record.video.utils.DeviceInfoUtils;
import com.bytedance.ttgame.record.video.utils.FPSMonitor;
import com.bytedance.ttgame.record.video.utils.UlienLog;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The three atomic flags carry the lifecycle: initialized is true only after a complete
 * framebuffer, stopRequested is set by requestStop or releaseImmediately, and released marks that
 * the GL objects have been freed.
 */
public class GlesRendererCapture implements RendererCapture {
    private final static String TAG = "GLESCapture";

    /**
     * These codes only reach the "from" field of the releaseCapture monitoring event; error paths
     * use negative values and a user stop uses 0.
     */
    private final static int REASON_FRAME_FAILED = -1;//frame failed
    private final static int REASON_INIT_FAILED = -2;//init failed
    private final static int REASON_RELEASE_IMMEDIATELY = -3;//release immediately
    private final static int REASON_STOP_REQUESTED = 0;//request stop by user
    private final static int REASON_UNUSED = 3;//unused

    /**
     * The texture size is the capture-quality ideal size for the surface, so it can differ from
     * the surface size; the blit scales between the two.
     */
    private int textureWidth;
    private int textureHeight;
    /**
     * -1 means the object does not exist; releaseCapture deletes only ids other than -1 and then
     * resets both to -1.
     */
    private int textureId = -1;
    private int frameBufferId = -1;

    /**
     * The last surface size seen; a different size in onFrameTextureUpdate reallocates the texture
     * storage.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean useSrgb;
    /**
     * Starts false and becomes true in init only when the device check reports that the renderer
     * needs glFinish.
     */
    private boolean useGlFinish;

    private Context mContext;
    private CaptureConfig captureConfig;
    private CaptureConsumerDispatcher consumerDispatcher;
    private FPSMonitor fpsMonitor;

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * One-element scratch buffer reused by every GL query, generate and delete call in this class,
     * so its content is valid only until the next such call.
     */
    private final IntBuffer intBuffer = IntBuffer.allocate(1);
    private long threadId;//创建时通知的线程id

    private long lastTimestamp = 0;

    /**
     * No GL calls are made here; all GL work starts in init, and the FPS monitor is built with the
     * configured capture frame rate.
     */
    public GlesRendererCapture(CaptureConfig captureConfig, long threadId, CaptureConsumerDispatcher consumerDispatcher) {
        this.captureConfig = captureConfig;
        this.threadId = threadId;
        this.consumerDispatcher = consumerDispatcher;
        this.fpsMonitor = new FPSMonitor(this.captureConfig.captureVideoFPS());
    }

    /**
     * Returns true only when the framebuffer is complete and no exception was thrown; the
     * dispatcher is started after the caller's bindings have been restored.
     */
    @Override
    public boolean init(Context context, int rawWidth, int rawHeight, int format, int colorSpace) {
        this.mContext = context;

        this.surfaceWidth = rawWidth;
        this.surfaceHeight = rawHeight;
        // bit 0 of the color space selects sRGB
        this.useSrgb = (colorSpace & 1) != 0;

        GlErrorChecker.clearErrors("init");

        int oldTexture = -1;
        int oldFrameBuffer = -1;
        boolean fail = false;
        try {
            String version = GLES10.glGetString(GLES10.GL_VERSION);
            String renderer = GLES10.glGetString(GLES10.GL_RENDERER);
            String vendor = GLES10.glGetString(GLES10.GL_VENDOR);
            // If parsing yields "3.2", versionNumber becomes 3.2 and passes the check below; a
            // null or unparsable version leaves it at -1, which is treated as too low.
            String strippedVersion = GlErrorChecker.parseVersion(version);
            if (strippedVersion != null) {
                version = strippedVersion;
            }
            float versionNumber = -1f;
            try {
                if (strippedVersion != null) {
                    versionNumber = Float.parseFloat(strippedVersion);
                }
            } catch (Exception ignore) {
            }
            UlienLog.i(TAG, "Thread: " + Thread.currentThread().toString());
            UlienLog.i(TAG, "GL VERSION: " + version);
            UlienLog.i(TAG, "GPU VERSION: " + renderer);
            UlienLog.i(TAG, "GPU VENDOR: " + vendor);

            int eglClientVersion = GlErrorChecker.getEglClientVersion();
            UlienLog.i(TAG, "EGL Context Client Version: " + eglClientVersion);

            //版本过低
            if (versionNumber < 3f) {
                // Nothing has been created or bound yet, so the finally block restores nothing,
                // because oldTexture and oldFrameBuffer are still -1.
                initialized.set(false);
                MonitorConstants.sdkEvent("glCaptureInit")
                        .put("gl_version", version)
                        .put("gl_renderer", renderer)
                        .put("gl_vendor", vendor)
                        .put("egl_client_version", eglClientVersion)
                        .flush();
                UlienCaptureError error = UlienCaptureError
                        .create(UlienCaptureError.ERROR_NOT_SUPPORT_GL_VERSION,
                                UlienCaptureError.code2desc(UlienCaptureError.ERROR_NOT_SUPPORT_GL_VERSION) + ", version=" + strippedVersion);
                EventBus.getInstance().postMainThread(error);
                return false;
            }
            useGlFinish = useGlFinish || DeviceInfoUtils.mustCallGLFinish(renderer);
            UlienLog.i(TAG, "glFinish: " + useGlFinish);
            // A non-default framebuffer left bound by the game is replaced with the default one
            // for the setup, and the finally block binds it again.
            oldFrameBuffer = GlErrorChecker.getInteger(GLES30.GL_FRAMEBUFFER_BINDING, intBuffer);
            if (oldFrameBuffer != 0) {
                UlienLog.e(TAG, "not default frame buffer object, GL_FRAMEBUFFER_BINDING: " + oldFrameBuffer);
                //bind default frame buffer
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            }

            MonitorConstants.sdkEvent("glCaptureInit")
                    .put("gl_version", version)
                    .put("gl_renderer", renderer)
                    .put("gl_vendor", vendor)
                    .put("gl_sRGB", useSrgb)
                    .put("gl_finish", useGlFinish)
                    .put("egl_client_version", eglClientVersion)
                    .flush();

            //texture binding
            oldTexture = GlErrorChecker.getInteger(GLES30.GL_TEXTURE_BINDING_2D, intBuffer);
            textureId = GlErrorChecker.generateTexture(intBuffer);
            frameBufferId = GlErrorChecker.generateFrameBuffer(intBuffer);

            // Only the storage format follows the sRGB bit; the upload format stays RGBA unsigned
            // bytes with null data, so storage is allocated without copying pixels.
            int internalFormat = useSrgb ? GLES30.GL_SRGB8_ALPHA8 : GLES30.GL_RGBA;
            Point size = captureConfig.captureQuality().getIdealSize(rawWidth, rawHeight);
            textureWidth = size.x;
            textureHeight = size.y;

            UlienLog.i(TAG, "==> rawW: " + rawWidth + ", rawH: " + rawHeight + ", ==> textureW:" +
                    textureWidth + ", textureH:" + textureHeight);
            UlienLog.i(TAG, "==> generateTexture:" + textureId + ", frameBuffer: " + frameBufferId + ", format:" + (useSrgb ? "sRGB" : "RGBA"));

            //bind texture
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
            GlErrorChecker.checkError("glBindTexture_0");
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
            GlErrorChecker.checkError("glTexImage2D_0");
            //bind frame buffer
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBufferId);
            GlErrorChecker.checkError("glBindFramebuffer_0");
            //link frame buffer with texture
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, textureId, 0);
            GlErrorChecker.checkError("glFramebufferTexture2D");
            // An incomplete status posts error 101 and fails init like an exception does, so no
            // consumer is started and the GL objects are deleted.
            int resultCode = GlErrorChecker.checkFramebufferStatus(GLES30.GL_FRAMEBUFFER);
            if (resultCode == GLES30.GL_FRAMEBUFFER_COMPLETE) {
                // initialized becomes true only here, and every later frame callback returns at
                // once until it does.
                initialized.set(true);
            } else {
                fail = true;
                UlienCaptureError error = UlienCaptureError
                        .create(UlienCaptureError.ERROR_INIT_GL_CAPTURE_FAILED);
                EventBus.getInstance().postMainThread(error);
                releaseCapture(REASON_INIT_FAILED);
            }
        } catch (Exception e) {
            // Any exception from the steps above is posted as an init error with its message;
            // releaseCapture then frees whatever was created, and no stop event follows because
            // initialized is still false.
            fail = true;
            UlienCaptureError error = UlienCaptureError
                    .create(UlienCaptureError.ERROR_INIT_GL_CAPTURE_FAILED,
                            UlienCaptureError.code2desc(UlienCaptureError.ERROR_INIT_GL_CAPTURE_FAILED) + ":" + e.getMessage());
            EventBus.getInstance().postMainThread(error);
            releaseCapture(REASON_INIT_FAILED);
        } finally {
            // Runs on success and on failure, so the game's texture and framebuffer bindings end
            // up as they were before init, even after releaseCapture has changed them.
            if (oldTexture != -1) {
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, oldTexture);
            }
            if (oldFrameBuffer != -1) {
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, oldFrameBuffer);
            }
        }

        if (!fail) {
            // The dispatcher receives the current EGL context, the texture size and the original
            // format and color space.
            int eglClientVersion = GlErrorChecker.getEglClientVersion();
            consumerDispatcher.onCaptureStart(EGL14.eglGetCurrentContext(), eglClientVersion,
                    textureWidth, textureHeight, format, colorSpace);
            return true;
        }
        return false;
    }

    @Override
    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * The early exits come in a fixed order: not initialized, then stop requested, then suspended;
     * a suspended frame is dropped without any GL work.
     */
    @Override
    public void onFrameTextureUpdate(int rawWidth, int rawHeight, int targetTexture, int texture) {
        //未通知初始化
        if (!initialized.get()) {
            return;
        }

        //释放资源
        if (stopRequested.get()) {
            // The release runs here because releaseCapture issues GL calls and this callback runs
            // with the capture context current; requestStop only sets the flag.
            releaseCapture(REASON_STOP_REQUESTED);
            return;
        }

        //暂停状态
        if (isSuspend()) {
            UlienLog.w(TAG, "SUSPEND! Drop current frame");
            return;
        }

        GlErrorChecker.clearErrors("onFrameUpdate");

        int oldTexture = -1;
        int oldFrameBuffer = -1;
        boolean fail = false;
        boolean composeSuccess = false;
        try {
            //surface size changed
            if (rawWidth != surfaceWidth || rawHeight != surfaceHeight) {
                UlienLog.i(TAG, "surface size changed: old=(" + surfaceWidth + ", " + surfaceHeight + "), new=(" + rawWidth + ", " + rawHeight + ")");
                MonitorConstants.sdkEvent("textureSizeChange")
                        .put("old_size_wh", "(" + surfaceWidth + ", " + surfaceHeight + ")")
                        .put("new_size_wh", "(" + rawWidth + ", " + rawHeight + ")")
                        .flush();

                // The texture object and its framebuffer attachment stay the same; only its
                // storage is respecified at the new ideal size.
                surfaceWidth = rawWidth;
                surfaceHeight = rawHeight;
                Point idealSize = this.captureConfig.captureQuality().getIdealSize(surfaceWidth, surfaceHeight);
                textureWidth = idealSize.x;
                textureHeight = idealSize.y;

                int internalFormat = useSrgb ? GLES30.GL_SRGB8_ALPHA8 : GLES30.GL_RGBA;
                // oldTexture is recorded only on this path, so the finally block rebinds the
                // texture only when it was changed.
                oldTexture = GlErrorChecker.getInteger(GLES30.GL_TEXTURE_BINDING_2D, intBuffer);
                //bind texture
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
                GlErrorChecker.checkError("glBindTexture_1");
                GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
                GlErrorChecker.checkError("glTexImage2D_1");
            }
            //检查是否跳帧
            if (fpsMonitor.onFrameReceive()) {
                //1.remember previous draw frame buffer
                oldFrameBuffer = GlErrorChecker.getInteger(GLES30.GL_DRAW_FRAMEBUFFER_BINDING, intBuffer);
                //2.bind current frame
                GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, frameBufferId);
                GlErrorChecker.checkError("glBindFramebuffer_1");
                //3.blit color buffer
                GLES30.glBlitFramebuffer(0, 0, rawWidth, rawHeight,
                        0, 0, textureWidth, textureHeight,
                        GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
                GlErrorChecker.checkError("glBlitFramebuffer");
                //4.flush
                if (useGlFinish) {
                    GLES30.glFinish();
                } else {
                    GLES30.glFlush();
                }
                composeSuccess = true;
            }
        } catch (Exception e) {
            // A failed frame ends the capture for good, because releaseCapture sets released and
            // clears initialized, so later frames return at the first check.
            fail = true;
            UlienCaptureError error = UlienCaptureError
                    .create(UlienCaptureError.ERROR_GL_CAPTURE_FRAME_FAILED,
                            UlienCaptureError.code2desc(UlienCaptureError.ERROR_GL_CAPTURE_FRAME_FAILED) + ":" + e.getMessage());
            EventBus.getInstance().postMainThread(error);
            releaseCapture(REASON_FRAME_FAILED);
        } finally {
            //5.restore previous bindings
            if (oldTexture != -1) {
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, oldTexture);
            }
            if (oldFrameBuffer != -1) {
                GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, oldFrameBuffer);
            }
        }

        // A frame skipped by the FPS monitor or a failed frame dispatches nothing.
        if (!fail && composeSuccess) {
            dispatchFrame(textureId, textureWidth, textureHeight, targetTexture);
        }
    }

    @Override
    public void requestStop() {
        MonitorConstants.sdkEvent("requestStop").flush();
        stopRequested.set(true);
        stopCapture();
    }

    @Override
    public void releaseImmediately() {
        if (initialized.get()) {
            stopRequested.set(true);
            releaseCapture(REASON_RELEASE_IMMEDIATELY);
        }
    }

    /**
     * Order matters: the texture is detached and deleted, the ids are reset, the dispatcher is
     * stopped, and the stop event is posted only when init had succeeded.
     */
    private void releaseCapture(int from) {
        if (released.get()) {
            return;
        }

        released.set(true);
        MonitorConstants.sdkEvent("releaseCapture").put("from", from).flush();

        fpsMonitor.reportStatistics();

        if (frameBufferId != -1) {
            // The current framebuffer binding is saved and restored around the detach, so the
            // caller's binding is unchanged.
            int before = GlErrorChecker.getInteger(GLES30.GL_FRAMEBUFFER_BINDING, intBuffer);
            //detach texture from frame buffer
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBufferId);
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
            //restore previous frame buffer
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, before);
            //delete frame buffer
            intBuffer.put(0, frameBufferId);
            GLES30.glDeleteFramebuffers(1, intBuffer);
            UlienLog.i(TAG, "==> unBindGLTexture: frameBuffer=" + frameBufferId);
        }
        if (textureId != -1) {
            intBuffer.put(0, textureId);
            GLES30.glDeleteTextures(1, intBuffer);
            UlienLog.i(TAG, "==> unBindGLTexture: Texture=" + textureId);
        }

        textureId = -1;
        frameBufferId = -1;
        stopCapture();

        // After an init failure initialized is false, so only the earlier error event reaches the
        // main thread and no stop event is sent.
        if (initialized.get()) {
            //notify recorder release
            UlienCaptureEvent event = UlienCaptureEvent.create(UlienCaptureEvent.EVENT_STOP_CAPTURING);
            // The event data carries the id of the thread that performed the release.
            event.data = String.valueOf(Thread.currentThread().getId());
            if (SettingsManager.reuseLastRecordFrameRate) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Each frame-rate hint is added only when positive; when neither is positive
                    // the description is the empty JSON object "{}".
                    int stableFPS = fpsMonitor.getStableFPS();
                    float stableFrameIntervalLower = fpsMonitor.getStableFrameIntervalLower();
                    if (stableFPS > 0) {
                        jsonObject.put("last_record_frame_rate", stableFPS);
                    }
                    if (stableFrameIntervalLower > 0) {
                        jsonObject.put("last_record_frame_interval", stableFrameIntervalLower);
                    }
                } catch (Throwable ignore) {
                }
                event.describe = jsonObject.toString();
            }
            EventBus.getInstance().postMainThread(event);
        }

        // Cleared last, so the event check above still sees whether init had succeeded.
        initialized.set(false);
    }

    private void stopCapture() {
        consumerDispatcher.onCaptureStop();
    }

    private void dispatchFrame(int textureId, int textureWidth, int textureHeight, int targetTexture) {
        consumerDispatcher.onCaptureRecv(textureId, textureWidth, textureHeight, targetTexture);
    }

    public boolean isRelease() {
        return released.get();
    }

    /**
     * Compares against the thread id given at construction, not the thread that called init.
     */
    @Override
    public boolean checkThread(long threadId) {
        return this.threadId == threadId;
    }

    /**
     * Frames are dropped only when suspend recording is enabled and the elapsed timer is running.
     */
    private boolean isSuspend() {
        return SettingsManager.enableSuspendRecord && ElapsedTimer.isRunning();
    }

    @Override
    public void onFrameBufferUpdate(int width, int height, int format, int colorSpace, ByteBuffer byteBuffer) {

    }
}
