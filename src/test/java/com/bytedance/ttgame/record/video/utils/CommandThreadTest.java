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
            commandThreadsAcceptCommands();
        } finally {
            MonitorManager.getInstance().removeMonitor(slowStart);
        }
    }

    private static void commandThreadsAcceptCommands() throws Exception {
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
        for (IHandler handler : new IHandler[]{atomic, looper}) {
            handler.waitUntilReady();
            assertTrue(handler.isReady());
        }
        // The atomic worker checks for quitting after each batch, so quitting first lets it end.
        atomic.quitSafely();
        assertTrue(atomic.sendCmd(IHandler.Cmd.obtain(1)));
        assertTrue(looper.sendCmd(IHandler.Cmd.obtain(2)));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        looper.quitSafely();
        assertTrue(handled.toString().contains("1@atomic-worker "));
        assertTrue(handled.toString().contains("2@looper-worker "));
        assertEquals(2, handled.toString().split(" ").length);
    }
}
