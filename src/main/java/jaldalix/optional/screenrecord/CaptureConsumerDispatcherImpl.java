/*
 * Fans one screen-capture stream out to a changing set of consumers. Each registered consumer is
 * wrapped in a StartTrackingConsumer, which records whether that consumer has received its start
 * call. The add and remove methods rebuild the consumer list as a new unmodifiable copy rather
 * than editing it in place. onCaptureStart stores its parameters in fields and forwards them,
 * while onCaptureRecv replays those stored values to any wrapper not yet started before passing
 * the frame on. Every overridden method first consults PatchProxy and, when it returns a result,
 * uses that instead of running its own body.
 */
package jaldalix.optional.screenrecord;

import android.opengl.EGLContext;

import com.bytedance.ttgame.record.video.CaptureConsumer;
import com.bytedance.ttgame.record.video.share.CaptureConsumerDispatcher;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CaptureConsumerDispatcherImpl implements CaptureConsumerDispatcher {
    private final static String TAG = "CaptureConsumerDispatcherImpl";
    /**
     * Static value handed to every PatchProxy.proxy call in the outer class; the nested class
     * keeps its own separate one.
     */
    public static  ChangeQuickRedirect changeQuickRedirect;

    /**
     * Replaced wholesale on each add, remove or clear and never changed in place, so a dispatch
     * loop already walking the old list is not disturbed when a callback adds or removes a
     * consumer.
     */
    private List<StartTrackingConsumer> consumers = new ArrayList<>();
    /**
     * This and the following int fields hold the parameters of the most recent onCaptureStart, so
     * consumers added later can be started with them; before any start they remain null and zero.
     */
    private EGLContext context;
    private int flags;
    private int resource;
    private int width;
    private int height;
    private int textureId;

    @Override
    public boolean addCaptureConsumer(CaptureConsumer captureConsumer) {
        // A non-null PatchProxy result supplies the return value and the rest of the method is
        // skipped; the other methods follow the same pattern.
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{captureConsumer}, this, changeQuickRedirect, false, "3fccf7c5d45755bac383401b5dddf861");
        if (patchProxyResult != null) {
            return ((Boolean) patchProxyResult.result).booleanValue();
        }
        CaptureConsumer wrappedConsumer = (CaptureConsumer) ZeusTransformUtils.wrapperContextForParams(captureConsumer, CaptureConsumer.class, "jaldalix.plugin.screenrecord");
        boolean result = true;
        // The copy is edited and then published as the new list, so readers holding the old
        // reference never see a half-finished change.
        List<StartTrackingConsumer> tmpList = new ArrayList<>(consumers);
        StartTrackingConsumer trackingConsumer = null;
        for (StartTrackingConsumer it : tmpList) {
            StartTrackingConsumer tracking = (StartTrackingConsumer) ZeusTransformUtils.preCheckCast(it, StartTrackingConsumer.class, "jaldalix.plugin.screenrecord");
            // Matching is by reference against the delegate stored inside each wrapper, not
            // against the wrapper itself.
            if (tracking.consumer == wrappedConsumer) {
                trackingConsumer = tracking;
                result = false;
            }
        }
        if (trackingConsumer == null) {
            tmpList.add(new StartTrackingConsumer(wrappedConsumer));
        }
        consumers = Collections.unmodifiableList(tmpList);
        // True when a new wrapper was appended; false when the consumer was already registered, in
        // which case the list keeps its old contents.
        return result;
    }

    @Override
    public boolean removeCaptureConsumer(CaptureConsumer captureConsumer) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{captureConsumer}, this, changeQuickRedirect, false, "90b611207ce2b408085bd6872b2f8480");
        if (patchProxyResult != null) {
            return ((Boolean) patchProxyResult.result).booleanValue();
        }
        CaptureConsumer wrappedConsumer = (CaptureConsumer) ZeusTransformUtils.wrapperContextForParams(captureConsumer, CaptureConsumer.class, "jaldalix.plugin.screenrecord");
        boolean hasConsumer = false;
        List<StartTrackingConsumer> tmpList = new ArrayList<>(consumers);
        CaptureConsumer targetConsumer = null;
        for (StartTrackingConsumer it : tmpList) {
            StartTrackingConsumer startTrackingConsumer = (StartTrackingConsumer) ZeusTransformUtils.preCheckCast(it, StartTrackingConsumer.class, "jaldalix.plugin.screenrecord");
            if (startTrackingConsumer.consumer == wrappedConsumer) {
                targetConsumer = startTrackingConsumer;
                hasConsumer = true;
            }
        }
        if (targetConsumer != null) {
            tmpList.remove(targetConsumer);
            // The removed consumer receives onCaptureStop at once, whether or not capture is
            // running and whether or not it was ever started.
            targetConsumer.onCaptureStop();
        }
        consumers = Collections.unmodifiableList(tmpList);
        // False when no wrapper held this consumer; the list is still republished, unchanged.
        return hasConsumer;
    }

    @Override
    public void removeAllConsumer() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "f34817e13d3ec917365115173e9b117d");
        if (patchProxyResult != null) {
            return;
        }
        // Each wrapper is stopped before the list is replaced by an empty one.
        for (StartTrackingConsumer consumer : consumers) {
            StartTrackingConsumer trackingConsumer = (StartTrackingConsumer) ZeusTransformUtils.preCheckCast(consumer, StartTrackingConsumer.class, "jaldalix.plugin.screenrecord");
            trackingConsumer.onCaptureStop();
        }
        consumers = Collections.emptyList();
    }

    @Override
    public boolean existConsumer() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "4824a5d177f46c603831d20e84ddd1b4");
        if (patchProxyResult != null) {
            return ((Boolean) patchProxyResult.result).booleanValue();
        }
        return !consumers.isEmpty();
    }

    @Override
    public void onCaptureStart(EGLContext eglContext, int textureId, int width, int height, int resource, int flags) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{eglContext, new Integer(textureId), new Integer(width), new Integer(height), new Integer(resource), new Integer(flags)}, this, changeQuickRedirect, false, "0aa7d844a888b426c5adccbf54bd8a80");
        if (patchProxyResult != null) {
            return;
        }

        // Stored before forwarding so onCaptureRecv can replay the same values to wrappers that
        // missed this call.
        context = eglContext;
        this.flags = flags;
        this.resource = resource;
        this.width = width;
        this.height = height;
        this.textureId = textureId;

        // Each wrapper's own onCaptureStart sets its started flag, so none of these consumers gets
        // a replayed start on the next frame.
        for (CaptureConsumer it : consumers) {
            CaptureConsumer captureConsumer = (CaptureConsumer) ZeusTransformUtils.preCheckCast(it, CaptureConsumer.class, "jaldalix.plugin.screenrecord");
            captureConsumer.onCaptureStart(eglContext, textureId, width, height, resource, flags);
        }
    }

    @Override
    public void onCaptureRecv(int textureId, int width, int height, int flags) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{new Integer(textureId), new Integer(width), new Integer(height), new Integer(flags)}, this, changeQuickRedirect, false, "a3ce5c99edb7ae312d1555d62a27a26a");
        if (patchProxyResult != null) {
            return;
        }

        // Example: a consumer added after a 1280x720 start first receives onCaptureStart with the
        // stored 1280x720 values and then onCaptureRecv with this frame's arguments. On later
        // frames its flag is set, so only the frame is forwarded.
        for (StartTrackingConsumer it : consumers) {
            StartTrackingConsumer trackingConsumer = (StartTrackingConsumer) ZeusTransformUtils.preCheckCast(it, StartTrackingConsumer.class, "jaldalix.plugin.screenrecord");
            // consumers added after capture started get the start call before their first frame
            if (!trackingConsumer.started.get()) {
                trackingConsumer.onCaptureStart(context, this.textureId, this.width, this.height, this.resource, this.flags);
            }
            trackingConsumer.onCaptureRecv(textureId, width, height, flags);
        }
    }

    @Override
    public void onCaptureStop() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "e023a37f4d32b23d3c40dcda9cf93a41");
        if (patchProxyResult != null) {
            return;
        }
        // Started flags are left set here, so no start is replayed on later frames; only another
        // onCaptureStart, which calls every wrapper directly, restarts them.
        for (CaptureConsumer it : consumers) {
            CaptureConsumer consumer = (CaptureConsumer) ZeusTransformUtils.preCheckCast(it, CaptureConsumer.class, "jaldalix.plugin.screenrecord");
            consumer.onCaptureStop();
        }
    }

    /**
     * Delegates every callback to the wrapped consumer and remembers whether onCaptureStart has
     * reached it, which the dispatcher checks before each frame.
     */
    public static class StartTrackingConsumer implements CaptureConsumer {
        public static  ChangeQuickRedirect changeQuickRedirect;
        private final CaptureConsumer consumer;
        /**
         * Set only after the delegate's onCaptureStart returns. If that call throws, the flag
         * stays false and the start is attempted again on the next frame.
         */
        private final AtomicBoolean started = new AtomicBoolean(false);

        StartTrackingConsumer(CaptureConsumer consumer) {
            CaptureConsumer wrappedConsumer = (CaptureConsumer) ZeusTransformUtils.wrapperContextForParams(consumer, CaptureConsumer.class, "jaldalix.plugin.screenrecord");
            this.consumer = wrappedConsumer;
        }

        @Override
        public void onCaptureStart(EGLContext eglContext, int textureId, int width, int height, int resource, int flags) {
            PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{eglContext, new Integer(textureId), new Integer(width), new Integer(height), new Integer(resource), new Integer(flags)}, this, changeQuickRedirect, false, "a76c33310ed0de78ed4ad2a752b31970");
            if (patchProxyResult != null) {
                return;
            }
            consumer.onCaptureStart(eglContext, textureId, width, height, resource, flags);
            started.set(true);
        }

        @Override
        public void onCaptureRecv(int textureId, int width, int height, int resource) {
            PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{new Integer(textureId), new Integer(width), new Integer(height), new Integer(resource)}, this, changeQuickRedirect, false, "73d3e35bd2436bcfa89132344a9d7112");
            if (patchProxyResult != null) {
                return;
            }
            // The fourth argument goes to the delegate unchanged; the dispatcher passes its frame
            // flags in this position.
            consumer.onCaptureRecv(textureId, width, height, resource);
        }

        @Override
        public void onCaptureStop() {
            PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "b8c926b07fa6a5e64768e57396bf74f5");
            if (patchProxyResult != null) {
                return;
            }
            consumer.onCaptureStop();
        }
    }
}
