package com.bytedance.ttgame.record.video.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jaldalix.optional.screenrecord.MonitorManager;
import jaldalix.optional.screenrecord.RecordingMonitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The package is instrumented, so AtomicHandler's native wait and wake answer at once here and its
 * worker polls instead of sleeping.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.ttgame.record.video.utils")
public class CommandThreadTest {

    @Test
    public void commandThreadsAcceptCommandsOnceWaitUntilReadyReturns() throws Exception {
        // Each worker is held a while in its threadStart report, before it is ready.
        RecordingMonitor slowStart = new RecordingMonitor() {
            @Override
            public void monitorCommonLog(String channel, JSONObject message) {
                super.monitorCommonLog(channel, message);
                if ("threadStart".equals(message.optString("event_name"))) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
        MonitorManager.getInstance().setMonitorImpl(slowStart);
        try {
            commandThreadsAcceptCommands(slowStart);
        } finally {
            MonitorManager.getInstance().removeMonitor(slowStart);
        }
    }

    private static void commandThreadsAcceptCommands(RecordingMonitor monitor) throws Exception {
        StringBuffer handled = new StringBuffer();
        CountDownLatch done = new CountDownLatch(2);
        IHandler atomic = new AtomicHandler("atomic-worker") {
            @Override
            public boolean handleCmd(Cmd cmd) {
                handled.append(cmd.what).append('@').append(Thread.currentThread().getName()).append(' ');
                done.countDown();
                return true;
            }
        };
        IHandler looper = new HandlerWrapper("looper-worker") {
            @Override
            public boolean handleCmd(Cmd cmd) {
                handled.append(cmd.what).append('@').append(Thread.currentThread().getName()).append(' ');
                done.countDown();
                return true;
            }
        };
        // Nothing is queued before init; clearing the queue then does nothing.
        atomic.removeAllCmd();
        // Two callers wait on each worker at the same time, and all wake once the workers are ready.
        CountDownLatch allReady = new CountDownLatch(4);
        for (IHandler handler : new IHandler[]{atomic, atomic, looper, looper}) {
            new Thread(() -> {
                handler.waitUntilReady();
                if (handler.isReady()) allReady.countDown();
            }).start();
        }
        assertTrue(allReady.await(5, TimeUnit.SECONDS));
        assertTrue(atomic.sendCmd(IHandler.Cmd.obtain(1)));
        assertTrue(looper.sendCmd(IHandler.Cmd.obtain(2)));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The atomic worker waits on an empty queue, and quitting ends it.
        atomic.quitSafely();
        looper.quitSafely();
        long end = System.currentTimeMillis() + 2000;
        while (threadEnds(monitor) < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(2, threadEnds(monitor));
        assertTrue(handled.toString().contains("1@atomic-worker "));
        assertTrue(handled.toString().contains("2@looper-worker "));
        assertEquals(2, handled.toString().split(" ").length);
    }

    private static long threadEnds(RecordingMonitor monitor) {
        return monitor.logs.stream().filter(log -> "threadEnd".equals(log.optString("event_name"))).count();
    }
}
