/*
 * Tests the code that passes captured frames on. One part is a dispatcher that fans start, frame
 * and stop calls out to consumers. Another is the Vulkan capture that feeds a dispatcher and posts
 * a capture event when it stops. The last is a preview renderer that follows a SurfaceView's
 * surface. Consumer writes each call it gets as a string, so order and arguments are compared as
 * one list.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.EGLContext;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bytedance.ttgame.record.video.CaptureConsumer;
import com.bytedance.ttgame.record.video.DefaultCaptureConfigImpl;
import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureConsumersTest {

    /**
     * The start entry keeps every argument, while a frame entry keeps only the texture id.
     */
    static class Consumer implements CaptureConsumer {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCaptureStart(EGLContext context, int textureId, int width, int height, int rotation, int flags) {
            calls.add("start " + textureId + " " + width + "x" + height + " " + rotation + " " + flags);
        }

        @Override
        public void onCaptureRecv(int textureId, int width, int height, int rotation) {
            calls.add("frame " + textureId);
        }

        @Override
        public void onCaptureStop() {
            calls.add("stop");
        }
    }

    @Test
    public void dispatcherStartsLateConsumersBeforeTheirFirstFrame() {
        CaptureConsumerDispatcherImpl dispatcher = new CaptureConsumerDispatcherImpl();
        Consumer early = new Consumer();
        Consumer late = new Consumer();
        assertTrue(dispatcher.addCaptureConsumer(early));
        // Adding a consumer that is already there returns false, so it still gets each call once.
        assertFalse(dispatcher.addCaptureConsumer(early));
        dispatcher.onCaptureStart(null, 7, 1280, 720, 90, 2);
        dispatcher.onCaptureRecv(7, 1280, 720, 3553);
        // Joins after the start; its expected list shows it still gets start 7 with the first
        // start's arguments, ahead of frame 8.
        assertTrue(dispatcher.addCaptureConsumer(late));
        dispatcher.onCaptureRecv(8, 1280, 720, 3553);
        // Removing a consumer sends it stop, so early's list ends with stop right after frame 8.
        assertTrue(dispatcher.removeCaptureConsumer(early));
        assertFalse(dispatcher.removeCaptureConsumer(early));
        dispatcher.onCaptureRecv(9, 1280, 720, 3553);
        // Sends stop to the remaining consumer, late, and drops it.
        dispatcher.removeAllConsumer();
        assertFalse(dispatcher.existConsumer());

        assertEquals("[start 7 1280x720 90 2, frame 7, frame 8, stop]", early.calls.toString());
        assertEquals("[start 7 1280x720 90 2, frame 8, frame 9, stop]", late.calls.toString());
    }

    @Test
    public void vulkanCaptureFeedsConsumersUntilTheStopIsCarriedOut() throws Exception {
        CaptureConsumerDispatcherImpl dispatcher = new CaptureConsumerDispatcherImpl();
        Consumer consumer = new Consumer();
        dispatcher.addCaptureConsumer(consumer);
        List<String> stops = new ArrayList<>();
        // Writes each capture event as its code and data.
        EventBus.EventSubscriber subscriber = event -> stops.add(((UlienCaptureEvent) event).code + " " + ((UlienCaptureEvent) event).data);
        EventBus.getInstance().subscribe(subscriber, UlienCaptureEvent.class);
        VulkanRendererCapture capture = new VulkanRendererCapture(new DefaultCaptureConfigImpl.Builder().build(), 1L, dispatcher);
        try {
            // Comes before init, so no consumer sees frame 11.
            capture.onFrameTextureUpdate(1280, 720, 0, 11);
            // init gives the consumer its start call, which is calls[0] and is left out by
            // subList(1, 4).
            assertTrue(capture.init(null, 1280, 720, 90, 2));
            capture.onFrameTextureUpdate(1280, 720, 90, 12);
            // Suspension is a global setting; with it enabled and the timer running, frame 13 is
            // skipped.
            SettingsManager.parseJSON(new JSONObject().put("enable_suspend_record", 1));
            ElapsedTimer.start();
            capture.onFrameTextureUpdate(1280, 720, 90, 13);
            ElapsedTimer.reset();
            // The stop is carried out on the next frame; the consumer's list shows two stop calls
            // after frame 12 and nothing after them.
            capture.requestStop();
            capture.onFrameTextureUpdate(1280, 720, 90, 14);
            capture.onFrameTextureUpdate(1280, 720, 90, 15);
        } finally {
            // Switches suspension off again even if an assertion fails, since the setting outlives
            // this test.
            SettingsManager.parseJSON(new JSONObject().put("enable_suspend_record", 0));
            EventBus.getInstance().unsubscribe(subscriber);
        }
        // Frame 11 comes before init, 13 while suspended and 15 after the release.
        assertEquals("[frame 12, stop, stop]", consumer.calls.subList(1, 4).toString());
        // Exactly four calls: start, frame 12 and the two stops.
        assertEquals(4, consumer.calls.size());
        // One event with code 1, whose data is the id of the thread that carried out the stop: the
        // test's own thread.
        assertEquals("[1 " + Thread.currentThread().getId() + "]", stops.toString());
    }

    @Test
    public void previewRendererFollowsThePreviewSurface() {
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        GlPreviewRenderer renderer = new GlPreviewRenderer(new SurfacePreviewRender(view));
        assertFalse(renderer.isPreviewReady());
        // The renderer registers exactly one SurfaceHolder callback when it is built.
        assertEquals(1, holder.getCallbacks().size());

        // Iterates over a copy in case a callback changes the holder's list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        assertTrue(renderer.isPreviewReady());
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        assertFalse(renderer.isPreviewReady());

        // Stopping the capture removes the renderer's callback from the holder.
        renderer.onCaptureStop();
        assertTrue(holder.getCallbacks().isEmpty());
    }
}
