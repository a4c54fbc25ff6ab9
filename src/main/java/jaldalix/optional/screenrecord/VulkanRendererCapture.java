/*
 * Receives rendered frames and passes them to a CaptureConsumerDispatcher, moving through init,
 * frame delivery, stop request and release, with the state held in three AtomicBoolean flags. init
 * must run first: it stores this object as the latest instance in a static weak reference, marks
 * the capture initialized, creates a texture and starts the dispatcher with the current EGL
 * context. Each onFrameTextureUpdate then releases the capture if a stop was requested, drops the
 * frame while suspended, or forwards it. releaseImmediately releases without waiting for a frame.
 * The static checkFrameReceive lets callers query the latest instance's FPS monitor without
 * holding a reference to it.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;
import android.opengl.EGL14;

import com.bytedance.ttgame.record.video.CaptureConfig;
import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.base.RendererCapture;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;
import com.bytedance.ttgame.record.video.share.CaptureConsumerDispatcher;
import com.bytedance.ttgame.record.video.utils.FPSMonitor;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VulkanRendererCapture implements RendererCapture {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String TAG = "VulkanCapture";

    /**
     * Reason codes passed to releaseCapture and recorded with the release event.
     */
    private static final int REASON_NORMAL = 0;
    private static final int REASON_ERROR = -1;
    private static final int REASON_ABORT = -2;
    private static final int REASON_RELEASE_IMMEDIATE = -3;

    private CaptureConfig captureConfig;
    /**
     * Thread id given at construction; checkThread compares against it.
     */
    private long threadId;
    private CaptureConsumerDispatcher consumerDispatcher;
    private FPSMonitor fpsMonitor;

    /**
     * Set true by init and false by releaseCapture; frames are ignored while it is false.
     */
    private final AtomicBoolean initialized;
    /**
     * Nothing here sets this back to false, so once a stop is requested, the next frame triggers
     * release instead of being delivered.
     */
    private final AtomicBoolean stopRequested;
    /**
     * Guards releaseCapture, so calls after the first one do nothing.
     */
    private final AtomicBoolean released;
    private Context mContext;

    /**
     * Held weakly so this static field does not keep a finished capture alive; each init
     * overwrites it with the newest instance.
     */
    private static WeakReference<VulkanRendererCapture> currentInstance;

    /**
     * The config and dispatcher are stored as returned by wrapperContextForParams, and the FPS
     * monitor is sized from the config's capture frame rate.
     */
    public VulkanRendererCapture(CaptureConfig captureConfig, long threadId, CaptureConsumerDispatcher consumerDispatcher) {
        CaptureConfig wrappedConfig = (CaptureConfig) ZeusTransformUtils.wrapperContextForParams(captureConfig, CaptureConfig.class, "jaldalix.plugin.screenrecord");
        CaptureConsumerDispatcher captureConsumerDispatcher = (CaptureConsumerDispatcher) ZeusTransformUtils.wrapperContextForParams(consumerDispatcher, CaptureConsumerDispatcher.class, "jaldalix.plugin.screenrecord");
        this.initialized = new AtomicBoolean(false);
        this.stopRequested = new AtomicBoolean(false);
        this.released = new AtomicBoolean(false);
        this.captureConfig = wrappedConfig;
        this.threadId = threadId;
        this.consumerDispatcher = captureConsumerDispatcher;
        this.fpsMonitor = new FPSMonitor(this.captureConfig.captureVideoFPS());
    }

    @Override
    public boolean init(Context context, int width, int height, int frameRate, int encodeBitrate) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context, Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(frameRate), Integer.valueOf(encodeBitrate)}, this, changeQuickRedirect, false, "54413a745c521f2c1363bd41adaa2529");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        this.mContext = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        MonitorConstants.sdkEvent("vkCaptureInit").flush();
        currentInstance = new WeakReference<>(this);
        this.initialized.set(true);
        int textureId = GlErrorChecker.createTexture();
        this.consumerDispatcher.onCaptureStart(EGL14.eglGetCurrentContext(), textureId, width, height, frameRate, encodeBitrate);
        return true;
    }

    @Override
    public boolean isInitialized() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "11f2d835d4862ce9dd70a3265877a48c");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        return this.initialized.get();
    }

    @Override
    public void onFrameTextureUpdate(int width, int height, int rowPixels, int textureId) {
        if (PatchProxy.proxy(new Object[]{Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(rowPixels), Integer.valueOf(textureId)}, this, changeQuickRedirect, false, "3cf3375a32cad3c96f081165e8d83991") != null) {
            return;
        }
        if (this.initialized.get()) {
            if (this.stopRequested.get()) {
                releaseCapture(REASON_NORMAL);
            } else if (isSuspend()) {
                UlienLog.w(TAG, "SUSPEND! Drop current frame");
            } else {
                dispatchFrame(textureId, width, height, rowPixels);
            }
        }
    }

    @Override
    public void onFrameBufferUpdate(int width, int height, int rowPixels, int pixelFormat, ByteBuffer buffer) {
    }

    @Override
    public void requestStop() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "ff39c83052040c08c741e342da1f65be") != null) {
            return;
        }
        MonitorConstants.sdkEvent("requestStop").flush();
        this.stopRequested.set(true);
        notifyCaptureStop();
    }

    @Override
    public void releaseImmediately() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "ae6f279336692b7006c76f7d6b06e934") != null) {
            return;
        }
        if (this.initialized.get()) {
            this.stopRequested.set(true);
            releaseCapture(REASON_RELEASE_IMMEDIATE);
        }
    }

    /**
     * Order matters here. released is set first so a second call returns early, and initialized is
     * read before it is cleared, so the stop event is posted only for a capture that was still
     * running.
     */
    private void releaseCapture(int from) {
        if (PatchProxy.proxy(new Object[]{from}, this, changeQuickRedirect, false, "efd76424e5a3f3436e9aeaf827631ea7") != null) {
            return;
        }
        if (!this.released.get()) {
            this.released.set(true);
            MonitorConstants.sdkEvent("releaseCapture").put("from", from).flush();
            this.fpsMonitor.reportStatistics();
            notifyCaptureStop();
            if (this.initialized.get()) {
                UlienCaptureEvent event = UlienCaptureEvent.create(UlienCaptureEvent.EVENT_STOP_CAPTURING);
                // The event carries the releasing thread's id as text; when the release comes from
                // onFrameTextureUpdate, that is the frame thread.
                event.data = String.valueOf(Thread.currentThread().getId());
                EventBus.getInstance().postMainThread(event);
            }
            this.initialized.set(false);
        }
    }

    private void notifyCaptureStop() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "b5e38c5c481be42d0ee51c5d3a9b35fd") != null) {
            return;
        }
        this.consumerDispatcher.onCaptureStop();
    }

    private void dispatchFrame(int textureId, int width, int height, int rowPixels) {
        if (PatchProxy.proxy(new Object[]{Integer.valueOf(textureId), Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(rowPixels)}, this, changeQuickRedirect, false, "0c0ba6a858a9161d6f185688ad8301d1") != null) {
            return;
        }
        this.consumerDispatcher.onCaptureRecv(textureId, width, height, rowPixels);
    }

    public boolean isRelease() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "d8e4cf94afbf39eb967f850c72ffe394");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        return this.released.get();
    }

    @Override
    public boolean checkThread(long threadId) {
        return this.threadId == threadId;
    }

    /**
     * Reads the instance from the most recent init and returns the FPS monitor's verdict for this
     * frame. It returns true when init has never run or that instance has been collected.
     */
    public static boolean checkFrameReceive() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, "d662e6b7da7d1aca2f317d71304357c3");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        VulkanRendererCapture capture = null;
        WeakReference<VulkanRendererCapture> reference = currentInstance;
        if (reference != null) {
            capture = (VulkanRendererCapture) ZeusTransformUtils.preCheckCast(reference.get(), VulkanRendererCapture.class, "jaldalix.plugin.screenrecord");
        }
        // No live capture: nothing to throttle
        if (capture == null) {
            return true;
        }
        return capture.fpsMonitor.onFrameReceive();
    }

    private boolean isSuspend() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "b02bd6a4e3942767e1c4c24e8a4a183c");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        // Suspension needs both the setting and ElapsedTimer.isRunning.
        return SettingsManager.enableSuspendRecord && ElapsedTimer.isRunning();
    }
}
