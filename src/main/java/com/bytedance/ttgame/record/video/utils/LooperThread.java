/*
 * A Thread that prepares an Android Looper, signals readiness and then runs the loop until it is
 * quit. run sets ready and calls the onPrepare hook under a lock, then wakes every thread blocked
 * in waitUntilReady before entering Looper.loop. After the loop ends it clears ready and signals
 * again. Start, ready and end each send a monitoring event. Uncaught throwables on the thread are
 * logged and reported through threadExceptionCatchAndReport as an error event plus a monitoring
 * event with the stack trace.
 */
package com.bytedance.ttgame.record.video.utils;

import android.os.Looper;

import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;

import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.MonitorConstants;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LooperThread extends Thread {
    private static final String TAG = "LooperThread";
    public static ChangeQuickRedirect changeQuickRedirect;

    private final Lock lock = new ReentrantLock();
    private final Condition readyCondition = lock.newCondition();
    /**
     * Volatile so isReady can be read from any thread without taking the lock.
     */
    private volatile boolean ready;
    /**
     * Set on this thread before ready becomes true, and null before run has prepared the Looper,
     * so callers read it only after waitUntilReady.
     */
    private Looper looper;

    public LooperThread(String threadName) {
        super(threadName);
        // Handles only throwables escaping this thread; it prints the stack and then posts and
        // records the error.
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (PatchProxy.proxy(new Object[]{t, e}, this, changeQuickRedirect, false,
                        "b735a20bc6d03101aee6d072d586b218") != null) {
                    return;
                }
                e.printStackTrace();
                threadExceptionCatchAndReport(t, e);
            }
        });
    }

    @Override
    public void run() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "21ada326c33922d08a37db977fe90aac") != null) {
            return;
        }
        UlienLog.i(TAG, "==> thread " + this.getName() + " start");
        MonitorConstants.sdkEvent("threadStart")
                .put("thread_name", getName())
                .flush();

        // Looper.prepare must run on this thread before myLooper returns non-null; onPrepare
        // depends on that Looper.
        Looper.prepare();
        looper = Looper.myLooper();
        lock.lock();
        try {
            // ready and onPrepare's work both happen under the lock, so a waiter woken by signal
            // sees both once it reacquires the lock. signalAll wakes every waiter.
            ready = true;
            onPrepare();
            readyCondition.signalAll();
        } finally {
            lock.unlock();
        }

        MonitorConstants.sdkEvent("threadReady")
                .put("thread_name", getName())
                .flush();

        // Blocks here, handling messages, until the Looper is quit.
        Looper.loop();
        lock.lock();
        try {
            // Reset once the loop ends, so isReady reports false after shutdown.
            ready = false;
            readyCondition.signalAll();
        } finally {
            lock.unlock();
        }
        UlienLog.i(TAG, "==> thread " + this.getName() + " finish");

        MonitorConstants.sdkEvent("threadEnd")
                .put("thread_name", getName())
                .flush();
    }

    public void waitUntilReady() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "ea715b5599f716dca9fa94fbc499ad30") != null) {
            return;
        }
        lock.lock();
        try {
            // The loop guards against spurious wakeups. The isAlive check keeps a caller from
            // blocking on a thread that was never started or has already finished, in which case
            // this returns without the thread being ready.
            while (!ready && isAlive()) {
                readyCondition.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag, then returns even though the thread may not be ready.
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    public Looper looper() {
        return looper;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Empty hook that runs on this thread while the lock is held, after the Looper exists and
     * before waiters are woken.
     */
    public void onPrepare() {
    }

    public static void threadExceptionCatchAndReport(Thread t, Throwable e) {
        if (PatchProxy.proxy(new Object[]{t, e}, null, changeQuickRedirect, true,
                "6bfa79e081d45a163113fd2f21d3e250") != null) {
            return;
        }
        // The message pairs the unexpected-error description with the throwable's message, which
        // may be the text "null".
        final String errorMessage = UlienRecordError.code2desc(UlienRecordError.ERROR_UNEXPECTED_ERROR_IN_VIDEO_ENCODING) + ": " + e.getMessage();
        UlienRecordError error = UlienRecordError.create(UlienRecordError.ERROR_UNEXPECTED_ERROR_IN_VIDEO_ENCODING, errorMessage);
        // Delivered through EventBus's postMainThread, separately from the monitoring event below.
        EventBus.getInstance().postMainThread(error);

        String errStack = null;
        PrintWriter pw = null;
        try {
            // Renders the full stack trace into a string so it can be attached as one event field.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            pw = new PrintWriter(baos);
            e.printStackTrace(pw);
            pw.flush();
            errStack = baos.toString();
        } finally {
            if (pw != null)
                pw.close();
        }

        MonitorConstants.sdkEvent("video_encode_error")
                .put("message", errorMessage)
                .put("error_stack", errStack)
                .flush();
    }
}
