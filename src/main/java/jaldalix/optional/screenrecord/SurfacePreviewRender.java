/*
 * Adapts a SurfaceHolder, or a SurfaceView's holder, to the PreviewRender interface. The
 * constructor registers a SurfaceHolder.Callback that forwards surface created, changed and
 * destroyed events to the listener set through setPreviewRenderListener. Events that arrive before
 * a listener is set are dropped. getPreviewSurface hands out the holder's current Surface, and
 * release unregisters the callback.
 */
package jaldalix.optional.screenrecord;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bytedance.ttgame.record.video.base.PreviewRender;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

public class SurfacePreviewRender implements PreviewRender {
    public static ChangeQuickRedirect changeQuickRedirect;

    private static final String TAG = "SurfacePreviewRender";

    /**
     * The holder passed to the constructor; its callback registration lasts until release is
     * called.
     */
    private SurfaceHolder holder;
    private final SurfaceHolder.Callback surfaceCallback;
    private PreviewRender.Listener listener;

    public SurfacePreviewRender(SurfaceHolder holder) {
        holder = (SurfaceHolder) ZeusTransformUtils.wrapperContextForParams(holder, SurfaceHolder.class, "jaldalix.plugin.screenrecord");
        // Each callback hands this renderer itself, not the holder, to the listener;
        // surfaceChanged also passes the new width and height.
        surfaceCallback = new SurfaceHolder.Callback() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (PatchProxy.proxy(new Object[]{holder}, this, changeQuickRedirect, false, "c80c0bb27c2b4b6865856323ae563236") != null) {
                    return;
                }
                holder = (SurfaceHolder) ZeusTransformUtils.wrapperContextForParams(holder, SurfaceHolder.class, "jaldalix.plugin.screenrecord");
                if (listener != null) {
                    listener.onPreviewCreated(SurfacePreviewRender.this);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (PatchProxy.proxy(new Object[]{holder, format, width, height}, this, changeQuickRedirect, false, "a8ac488ea67cafab5ddbd4a09d75a08c") != null) {
                    return;
                }
                holder = (SurfaceHolder) ZeusTransformUtils.wrapperContextForParams(holder, SurfaceHolder.class, "jaldalix.plugin.screenrecord");
                if (listener != null) {
                    listener.onPreviewChanged(SurfacePreviewRender.this, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (PatchProxy.proxy(new Object[]{holder}, this, changeQuickRedirect, false, "826f4e831724dedc1a4429aa2305835d") != null) {
                    return;
                }
                holder = (SurfaceHolder) ZeusTransformUtils.wrapperContextForParams(holder, SurfaceHolder.class, "jaldalix.plugin.screenrecord");
                if (listener != null) {
                    listener.onPreviewDestroy(SurfacePreviewRender.this);
                }
            }
        };
        // A null holder is only logged here, and the addCallback call below still runs on it.
        if (holder == null) {
            UlienLog.e(TAG, "surface holder is null");
        }
        this.holder = holder;
        this.holder.addCallback(surfaceCallback);
    }

    /**
     * Uses the view's own holder, so surface events come from that view's surface lifecycle.
     */
    public SurfacePreviewRender(SurfaceView surfaceView) {
        this(surfaceView.getHolder());
    }

    /**
     * Replaces any earlier listener; later surface events go only to the new one.
     */
    @Override
    public void setPreviewRenderListener(PreviewRender.Listener listener) {
        if (PatchProxy.proxy(new Object[]{listener}, this, changeQuickRedirect, false, "1ad86175ed7420cfb1f30e408b8b8703") != null) {
            return;
        }
        this.listener = (PreviewRender.Listener) ZeusTransformUtils.wrapperContextForParams(listener, PreviewRender.Listener.class, "jaldalix.plugin.screenrecord");
    }

    /**
     * Returns whatever Surface the holder currently has; it can be null before the surface is
     * created, and that case is only logged.
     */
    public Surface getPreviewSurface() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "e31c6594edec56eaa28ed6921493f65d");
        if (proxyResult != null) {
            return (Surface) proxyResult.result;
        }
        if (holder != null) {
            final Surface surface = holder.getSurface();
            if (surface == null) {
                UlienLog.d(TAG, "getPreviewSurface: surface is null");
            }
            return surface;
        } else {
            UlienLog.d(TAG, "getPreviewSurface: holder is null");
        }
        return null;
    }

    /**
     * Removes only the surface callback so no more events reach the listener; the holder and
     * listener fields are kept.
     */
    public void release() {
        if (PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "d25a2e431a0f8d276f9d640c75d824c5") != null) {
            return;
        }
        if (holder != null) {
            holder.removeCallback(surfaceCallback);
        }
    }
}
