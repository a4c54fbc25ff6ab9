/*
 * Tests the reporting and helper pieces. MonitorManager passes metric events and SDK logs, stamped
 * with the report tag, to each registered monitor, and logs reach each logger that GameCapture
 * installs. EventBus delivers events by exact class and on the thread asked for. ModelPool keeps a
 * fixed capacity, and CallbackList dispatches over a snapshot. The manager, bus and loggers are
 * shared singletons, so each test undoes its registrations in finally.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.record.video.base.UlienCaptureError;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;
import com.bytedance.ttgame.record.video.utils.UlienLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    /**
     * Keeps "level tag message" lines; the overload that takes a throwable appends the cause's
     * message.
     */
    static class TextLogger implements Logger.ILogger {
        final List<String> lines = new ArrayList<>();

        private int add(String level, String tag, String msg) {
            // Other code logs too (the event bus, for one); only this test's tag is kept.
            if (tag.contains("LogTest")) lines.add(level + " " + tag + " " + msg);
            return 0;
        }

        public int v(String tag, String msg) { return add("V", tag, msg); }
        public int d(String tag, String msg) { return add("D", tag, msg); }
        public int i(String tag, String msg) { return add("I", tag, msg); }
        public int w(String tag, String msg) { return add("W", tag, msg); }
        public int e(String tag, String msg) { return add("E", tag, msg); }
        public int e(String tag, String msg, Throwable tr) { return add("E", tag, msg + " " + tr.getMessage()); }
    }

    @Test
    public void monitorManagerFansReportsOutToEveryMonitor() throws Exception {
        RecordingMonitor first = new RecordingMonitor();
        RecordingMonitor second = new RecordingMonitor();
        MonitorManager manager = MonitorManager.getInstance();
        manager.setMonitorImpl(first);
        // Both monitors are registered together, and each must get every report.
        manager.setMonitorImpl(second);
        try {
            // The tag goes into the category of metric events and into the message of SDK logs.
            manager.setReportTag("qa");
            MonitorConstants.metricEvent("m1").putCategory("k", 1).putMetric("v", 2L).putExtra("e", "x").flush();
            // An SDK event arrives as a common log whose event_type is "sdk_event".
            MonitorConstants.sdkEvent("l1").put("k", 3).flush();
            for (RecordingMonitor monitor : new RecordingMonitor[]{first, second}) {
                assertEquals(1, monitor.event("m1").getJSONObject("category").getInt("k"));
                assertEquals("qa", monitor.event("m1").getJSONObject("category").getString("report_tag"));
                assertEquals(2, monitor.event("m1").getJSONObject("metrics").getLong("v"));
                assertEquals("x", monitor.event("m1").getJSONObject("extra").getString("e"));
                assertEquals("sdk_event", monitor.log("l1").getString("event_type"));
                assertEquals("qa", monitor.log("l1").getString("report_tag"));
            }
            manager.removeMonitor(first);
            MonitorConstants.metricEvent("m2").flush();
            // A removed monitor gets no later events.
            assertNull(first.event("m2"));
            assertEquals("m2", second.event("m2").getString("name"));
        } finally {
            manager.removeMonitor(first);
            manager.removeMonitor(second);
            // Restores the empty tag on the shared manager.
            manager.setReportTag("");
        }
        MonitorConstants.metricEvent("m3").flush();
        // second, also removed, no longer receives anything.
        assertNull(second.event("m3"));
    }

    @Test
    public void logsReachEveryInstalledLogger() {
        TextLogger first = new TextLogger();
        TextLogger second = new TextLogger();
        GameCapture.setLogger(first);
        try {
            // The expected lines show that UlienLog wraps the tag as GameREC_Video[tag] and Logger
            // as GameREC[tag].
            UlienLog.e("LogTest", "boom");
            // Appears in neither list, because info is below the default level.
            UlienLog.i("LogTest", "below the default level");
            GameCapture.setLogger(second);
            UlienLog.w("LogTest", "both");
            // With first removed, only second gets the error from Logger.
            GameCapture.removeLogger(first);
            Logger.e("LogTest", "second only", new RuntimeException("cause"));
        } finally {
            GameCapture.removeLogger(first);
            GameCapture.removeLogger(second);
        }
        assertEquals("[E GameREC_Video[LogTest] boom, W GameREC_Video[LogTest] both]", first.lines.toString());
        assertEquals("[W GameREC_Video[LogTest] both, E GameREC[LogTest] second only cause]", second.lines.toString());
    }

    @Test
    public void eventBusDeliversByExactClassOnTheRequestedThread() throws Exception {
        List<String> seen = new ArrayList<>();
        // Writes each code with the kind of thread that delivered it.
        EventBus.EventSubscriber subscriber = event -> seen.add(((UlienCaptureEvent) event).code + "@"
                + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker"));
        EventBus bus = EventBus.getInstance();
        bus.subscribe(subscriber, UlienCaptureEvent.class);
        try {
            // Neither this error nor the anonymous subclass on the next line reaches the
            // subscriber, because matching uses the event's exact class.
            bus.postMainThread(UlienCaptureError.create(101));
            bus.postMainThread(new UlienCaptureEvent(1, "sub") { });
            bus.postMainThread(UlienCaptureEvent.create(2));
            Thread worker = new Thread(() -> {
                // Passing false delivers on the calling thread, giving 3@worker.
                bus.post(UlienCaptureEvent.create(3), false);
                bus.postMainThread(UlienCaptureEvent.create(4));
            });
            worker.start();
            worker.join();
            // Event 2, posted from the main thread, is already delivered; event 4, posted from the
            // worker, waits for the looper.
            assertEquals("[2@main, 3@worker]", seen.toString());
            ShadowLooper.idleMainLooper();
            assertEquals("[2@main, 3@worker, 4@main]", seen.toString());

            bus.postDelayed(() -> seen.add("late"), 10);
            bus.clear();
            bus.unsubscribe(subscriber);
            bus.postMainThread(UlienCaptureEvent.create(5));
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            // Neither the delayed runnable, which clear dropped, nor event 5, posted after
            // unsubscribing, added anything, so seen stays at 3.
            assertEquals(3, seen.size());

            // A subscriber that posts while an event is delivered leaves the delivery to the others.
            List<EventBus.EventSubscriber> posters = new ArrayList<>();
            for (String name : new String[]{"a", "b"}) {
                // Each poster records its name and then posts during delivery.
                posters.add(event -> {
                    seen.add(name);
                    bus.post("nested", false);
                });
                bus.subscribe(posters.get(posters.size() - 1), UlienCaptureEvent.class);
            }
            bus.post(UlienCaptureEvent.create(6), false);
            posters.forEach(bus::unsubscribe);
            // Both a and b ran, taking seen from 3 to 5: a's nested post did not cut off b, and
            // the nested String reached no subscriber.
            assertEquals(5, seen.size());
        } finally {
            bus.unsubscribe(subscriber);
        }
    }

    @Test
    public void modelPoolHoldsItsCapacityAndWrapsAround() {
        // Capacity 2.
        ModelPool<String> pool = new ModelPool<>(2);
        // With no factory, an empty pool gives null.
        assertNull(pool.obtain());
        pool.setFactory(() -> "new");
        assertEquals("new", pool.obtain());
        // obtain(false) does not use the factory, so an empty pool still gives null.
        assertNull(pool.obtain(false));
        for (int round = 0; round < 3; round++) {
            pool.recycle("a" + round);
            pool.recycle("b" + round);
            // A third recycle beyond the capacity of 2 is dropped.
            pool.recycle("dropped");
            assertTrue(pool.isFull());
            // Items come back oldest first, and three rounds check that the ring's indices wrap
            // around.
            assertEquals("a" + round, pool.obtain());
            assertEquals("b" + round, pool.obtain());
            assertTrue(pool.isEmpty());
        }
        pool.recycle("c");
        // release empties the pool, so size becomes 0.
        pool.release();
        assertEquals(0, pool.size());
    }

    @Test
    public void callbackListDispatchesTheListAsItWasWhenDispatchBegan() {
        List<String> calls = new ArrayList<>();
        CallbackList<String> list = new CallbackList<>();
        list.add("a");
        list.add("b");
        // A duplicate is kept as a separate entry.
        list.add("a");
        list.dispatch(item -> {
            calls.add(item);
            // Changes the list during the first callback only.
            if (calls.size() == 1) {
                list.add("c");
                list.remove("a");
                list.remove("b");
            }
        });
        // The running dispatch still sees the three entries it started with.
        assertEquals("[a, b, a]", calls.toString());
        calls.clear();
        list.dispatch(calls::add);
        // remove takes out only the first "a": a, b, a, c loses one a and then b, leaving a, c.
        assertEquals("[a, c]", calls.toString());
    }
}
