/*
 * Drives game screen capture as a state machine held in one atomic integer, going from stopped to
 * start requested to capturing and back through stop requested. startCapture registers a consumer
 * and, for the first caller only, starts the native bridge and arms a first-frame timeout. The
 * configureCapture methods build a GLES or Vulkan renderer capture on the first frame and then
 * forward each later frame to it. Stops come from callers, the timeout or bus events, and each is
 * gated by compare-and-set so that concurrent paths act once. Changes to consumers, renderer and
 * state are serialised on one reentrant lock.
 */
package com.bytedance.ttgame.record.video;

import android.content.Context;
import android.graphics.Point;

import com.bytedance.ttgame.record.video.base.RendererCapture;
import com.bytedance.ttgame.record.video.base.UlienCaptureError;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;
import com.bytedance.ttgame.record.video.share.CaptureConsumerDispatcher;
import com.bytedance.ttgame.record.video.utils.SPUtils;
import com.bytedance.ttgame.record.video.utils.UlienLog;

import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.ElapsedTimer;
import jaldalix.optional.screenrecord.MonitorConstants;
import jaldalix.optional.screenrecord.MonitorManager;
import jaldalix.optional.screenrecord.MonitorLog;
import jaldalix.optional.screenrecord.GlesRendererCapture;
import jaldalix.optional.screenrecord.VulkanRendererCapture;
import jaldalix.optional.screenrecord.CaptureConsumerDispatcherImpl;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class GameCaptureImpl extends GameCapture implements EventBus.EventSubscriber {
    /**
     * States are ordered on purpose, because the code compares them with <= and >=. Values at or
     * below STATE_REQUEST_STOP count as stopped, and values at or above STATE_REQUEST_START count
     * as active.
     */
    public static final int STATE_STOP = 0;
    public static final int STATE_REQUEST_STOP = 1;
    public static final int STATE_REQUEST_START = 2;
    public static final int STATE_CAPTURING = 3;
    private static final String TAG = "GameCaptureImpl";
    private static final long defaultTimeoutDelayMs = 500;
    private static final long minTimeoutDelayMs = 100;
    private static final long maxTimeoutMs = 5000;
    /**
     * Read without the lock on frame paths, so each transition that must happen once uses
     * compareAndSet or getAndSet.
     */
    private final AtomicInteger state = new AtomicInteger(STATE_STOP);
    private final CaptureConsumerDispatcher consumerDispatcher;
    /**
     * Reentrant, so runWithLock can be called from code that already holds it, as
     * stopCaptureInternal does inside stopCaptureWithTimeoutMs.
     */
    private final Lock lock;
    /**
     * Written only under the lock but read without it, which is why callers first copy it into a
     * local.
     */
    private RendererCapture rendererCapture = null;
    private CaptureConfig captureConfig;
    private Context mContext;

    public GameCaptureImpl(Context context, String appId, JSONObject metaData) {
        consumerDispatcher = new CaptureConsumerDispatcherImpl();
        lock = new ReentrantLock();
        // Keeps the application context, so this instance does not hold an Activity alive.
        mContext = context.getApplicationContext();
        EventBus.getInstance().subscribe(this, UlienCaptureEvent.class);
        EventBus.getInstance().subscribe(this, UlienCaptureError.class);

        MonitorManager.getInstance().init(mContext, appId, String.valueOf(BuildConfig.VERSION_CODE), BuildConfig.VERSION_NAME, metaData);
        if (metaData != null) {
            String reportTag = metaData.optString("report_tag", "");
            // An empty or missing report_tag leaves the monitor's tag unset.
            if (!reportTag.isEmpty()) {
                MonitorManager.getInstance().setReportTag(reportTag);
            }
        }
    }

    @Override
    public boolean isStopped() {
        // True for both STATE_STOP and STATE_REQUEST_STOP, so a capture that is still winding down
        // already reports as stopped.
        return state.get() <= STATE_REQUEST_STOP;
    }

    @Override
    public CaptureConfig getCurrentCaptureConfig() {
        return new DefaultCaptureConfigImpl(captureConfig);
    }

    /**
     * Runs the task while holding the shared lock and returns its result; Function exists so that
     * the task can return a value.
     */
    private <T> T runWithLock(Function<T> task) {
        try {
            lock.lock();
            return task.invoke();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void startCapture(CaptureConfig config, CaptureConsumer consumer) {
        if (consumer == null) return;
        // A consumer the dispatcher rejects ends the call before any logging or state change.
        if (!runWithLock(() -> addConsumer(consumer))) return;
        if (state.get() == STATE_STOP) {
            MonitorConstants.resetMarks();
        }
        MonitorConstants.startMarkMs = MonitorConstants.nowMs();
        MonitorLog event = MonitorConstants.apiEvent("startCapture").put("state", state);
        // A null config still leaves the consumer registered, but it never starts capture.
        if (config == null) {
            event.flush();
            return;
        }
        CaptureConfig finalCaptureConfig;
        if (SettingsManager.reuseLastRecordFrameRate) {
            finalCaptureConfig = new ReuseCaptureConfigImpl(mContext, config);
        } else {
            finalCaptureConfig = new DefaultCaptureConfigImpl(config);
        }
        event.put("api_params", finalCaptureConfig.toJSONObject());

        event.flush();
        // atomic set state with STATE_REQUEST_START
        if (state.compareAndSet(STATE_STOP, STATE_REQUEST_START)) {
            captureConfig = finalCaptureConfig;
            // Clears queued bus events and global counters from a previous session before the
            // bridge starts.
            EventBus.getInstance().clear();
            CaptureGlobalManager.reset();
            ElapsedTimer.reset();
            boolean ret = Bridge.start(captureConfig);
            if (ret) {
                scheduleFirstFrameTimeout(config);
                UlienCaptureEvent event_notify = UlienCaptureEvent.create(UlienCaptureEvent.EVENT_START_CAPTURED_SUCCESS);
                EventBus.getInstance().postMainThread(event_notify);
            } else {
                // A bridge that fails to start returns the state to STOP, so the next startCapture
                // can try again.
                state.set(STATE_STOP);
            }
        }
    }

    private Boolean addConsumer(CaptureConsumer consumer) {
        UlienLog.i(TAG, "addCapture: " + consumer);
        return consumerDispatcher.addCaptureConsumer(consumer);
    }

    @Override
    public void pauseCapture() {
        if (state.get() >= STATE_CAPTURING) {
            if (SettingsManager.enableSuspendRecord) {
                if (!ElapsedTimer.isRunning()) {
                    MonitorLog event = MonitorConstants.apiEvent("pauseCapture");
                    ElapsedTimer.start();
                    event.flush();
                }
            }
        }
    }

    @Override
    public void resumeCapture() {
        if (state.get() >= STATE_CAPTURING) {
            if (SettingsManager.enableSuspendRecord) {
                if (ElapsedTimer.isRunning()) {
                    MonitorLog event = MonitorConstants.apiEvent("resumeCapture");
                    ElapsedTimer.stop();
                    event.flush();
                }
            }
        }
    }

    /**
     * Schedules a check that stops capture if no renderer has been built in time; a negative
     * setting turns the check off.
     */
    private void scheduleFirstFrameTimeout(CaptureConfig config) {
        long firstVideoFrameTimeOutMs = SettingsManager.firstVideoFrameTimeOutMs;
        if (firstVideoFrameTimeOutMs < 0) {
            return;
        }
        Runnable runnable = () -> {
            try {
                lock.lock();
                // The state is still STATE_REQUEST_START only when no renderer finished init,
                // because a successful init moves it to STATE_CAPTURING.
                if (state.get() == STATE_REQUEST_START) {
                    int error = Bridge.checkVideoCaptureStatus();
                    // A zero status from the bridge is replaced by the generic first-frame timeout
                    // error, so an error code is always posted.
                    if (error == 0) error = UlienCaptureError.ERROR_WAIT_FIRST_VIDEO_FRAME_TIMEOUT;
                    UlienCaptureError captureError = UlienCaptureError.create(error);
                    EventBus.getInstance().postMainThread(captureError);
                    stopCaptureInternal(true, null, -1L);
                }
            } finally {
                lock.unlock();
            }
        };
        // Zero means use the 500 ms default; any other value has a floor of 100 ms. For example 30
        // becomes 100 and 800 stays 800.
        if (firstVideoFrameTimeOutMs == 0) {
            firstVideoFrameTimeOutMs = defaultTimeoutDelayMs;
        } else {
            firstVideoFrameTimeOutMs = Math.max(firstVideoFrameTimeOutMs, minTimeoutDelayMs);
        }
        EventBus.getInstance().postDelayed(runnable, firstVideoFrameTimeOutMs);
    }

    @Override
    public void stopCapture(CaptureConsumer consumer) {
        stopCaptureWithTimeoutMs(consumer, -1L);
    }

    @Override
    public void stopCaptureWithTimeoutMs(CaptureConsumer consumer, long timeoutMs) {
        try {
            lock.lock();
            int printState = state.get();
            MonitorConstants.stopMarkMs = MonitorConstants.nowMs();
            MonitorConstants.apiEvent("stopCaptureWithTimeoutMs").put("state", printState).put("time_out", timeoutMs).flush();
            stopCaptureInternal(false, consumer, timeoutMs);
        } finally {
            lock.unlock();
        }
    }

    /**
     * With internal false and a consumer given, only that consumer is removed, and capture stops
     * only once none remain. With internal true, every consumer is dropped and capture stops. A
     * null consumer from an outside caller goes straight to the stop.
     */
    private void stopCaptureInternal(boolean internal, CaptureConsumer consumer, long timeoutMs) {
        UlienLog.i(TAG, "stopCaptureInternal internal: " + internal + ", consumer: " + consumer);
        if (consumer != null) {
            if (!internal && !runWithLock(() -> removeConsumer(consumer))) {
                UlienLog.i(TAG, "stopCaptureInternal exist consumer, just remove");
                return;
            }
        }
        if (internal) {
            runWithLock(this::removeAllConsumers);
        }
        UlienLog.i(TAG, "stopCaptureInternal try real stop capture");

        // stop when capturing
        if (state.compareAndSet(STATE_CAPTURING, STATE_REQUEST_STOP)) {
            RendererCapture currentRendererCapture = rendererCapture;
            if (currentRendererCapture != null) {
                currentRendererCapture.requestStop();
            }
        } else if (state.compareAndSet(STATE_REQUEST_START, STATE_STOP)) {
            stopBridge();
        }
    }

    /**
     * Returns true when the dispatcher has no consumers left, which lets the stop go ahead.
     */
    private Boolean removeConsumer(CaptureConsumer consumer) {
        consumerDispatcher.removeCaptureConsumer(consumer);
        return !consumerDispatcher.existConsumer();
    }

    private Void removeAllConsumers() {
        consumerDispatcher.removeAllConsumer();
        return null;
    }

    @Override
    public void release() {
        UlienLog.e(TAG, "invoke release\uff0cat this time exist consumer: " + consumerDispatcher.existConsumer());
        // Release is refused while any consumer is still registered, so each consumer must be
        // stopped first.
        if (consumerDispatcher.existConsumer()) {
            UlienLog.w(TAG, "Cancel release because capture consumer dispatcher is not empty!");
            return;
        }
        MonitorConstants.apiEvent("release").put("state", state).flush();
        if (state.get() >= STATE_REQUEST_START) stopCapture(null);
        rendererCapture = null;
        captureConfig = null;

        // Clears the shared instance under the same class monitor that guards it in GameCapture.
        synchronized (GameCapture.class) {
            instance = null;
        }
        EventBus.getInstance().unsubscribe(this);
        EventBus.getInstance().clear();
    }

    private void stopBridge() {
        Bridge.stop(0);
    }

    @Override
    public void checkGameRendererType(GameTypeCallBack gameTypeCallBack) {
        MonitorConstants.apiEvent("checkGameRendererType").flush();
        Bridge.nativeCheckGameRendererType(gameTypeCallBack);
    }

    @Override
    void configureCapture(RendererType type, boolean render, boolean backBuffer, int info, int width, int height, int id) {
        RendererCapture currentRendererCapture = rendererCapture;
        long threadId = Thread.currentThread().getId();
        CaptureConfig currentCaptureConfig = captureConfig;
        if (currentRendererCapture == null && currentCaptureConfig != null) {
            // when initializing capture
            if (state.get() >= STATE_REQUEST_START) {
                try {
                    lock.lock();
                    if (state.get() < STATE_REQUEST_START) {
                        return;
                    }
                    MonitorConstants.metricEvent("ulien_create_capture")
                            .putCategory("game_renderer", type.name)
                            .putCategory("hook_point", type.point)
                            .putCategory("render_thread", render ? 1 : 0)
                            .flush();
                    // Bit flags passed to init: Vulkan, game render thread, and sRGB when
                    // backBuffer is true.
                    int flags = 0;
                    if (type == RendererType.GLES) {
                        currentRendererCapture = new GlesRendererCapture(captureConfig, threadId, consumerDispatcher);
                    } else if (type == RendererType.VULKAN) {
                        flags |= RendererCapture.FLAG_GRAPHICS_VK;
                        currentRendererCapture = new VulkanRendererCapture(captureConfig, threadId, consumerDispatcher);
                    }
                    if (render) flags |= RendererCapture.FLAG_GAME_RENDER_THREAD;
                    if (backBuffer) flags |= RendererCapture.FLAG_SRGB_COLOR_SPACE;
                    if (currentRendererCapture != null &&
                            currentRendererCapture.init(mContext, width, height, info, flags)) {
                        rendererCapture = currentRendererCapture;
                        UlienCaptureEvent event = UlienCaptureEvent.create(UlienCaptureEvent.EVENT_START_CAPTURING);
                        event.data = String.valueOf(threadId);
                        EventBus.getInstance().postMainThread(event);
                        // If a stop arrived while init ran, the state is already STOP or
                        // REQUEST_STOP, so the new renderer is released at once and the state set
                        // back to STOP.
                        if (state.getAndSet(STATE_CAPTURING) <= STATE_REQUEST_STOP) {
                            currentRendererCapture.releaseImmediately();
                            state.set(STATE_STOP);
                        }
                    } else {
                        // An unknown renderer type or a failed init ends the session by setting
                        // STOP.
                        state.set(STATE_STOP);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
        // when updating
        // local reference can avoid data race
        if (currentRendererCapture != null && currentRendererCapture.isInitialized() && currentRendererCapture.checkThread(threadId)) {
            currentRendererCapture.onFrameTextureUpdate(width, height, info, id);
        }
    }

    @Override
    void configureCaptureWithBuffer(RendererType type, boolean render, boolean backBuffer, int info, int width, int height, int id, ByteBuffer buffer) {
        RendererCapture currentRendererCapture = rendererCapture;
        long threadId = Thread.currentThread().getId();
        CaptureConfig currentCaptureConfig = captureConfig;
        if (currentRendererCapture == null && currentCaptureConfig != null) {
            // when initializing capture
            if (state.get() >= STATE_REQUEST_START) {
                try {
                    lock.lock();
                    if (state.get() < STATE_REQUEST_START) {
                        return;
                    }
                    int flags = 0;
                    if (type == RendererType.GLES) {
                        currentRendererCapture = new GlesRendererCapture(captureConfig, threadId, consumerDispatcher);
                    } else if (type == RendererType.VULKAN) {
                        // Plain assignment gives the same result as in configureCapture, because
                        // flags is still 0 here.
                        flags = RendererCapture.FLAG_GRAPHICS_VK;
                        currentRendererCapture = new VulkanRendererCapture(captureConfig, threadId, consumerDispatcher);
                    }
                    if (render) flags |= RendererCapture.FLAG_GAME_RENDER_THREAD;
                    if (backBuffer) flags |= RendererCapture.FLAG_SRGB_COLOR_SPACE;
                    if (currentRendererCapture != null &&
                            currentRendererCapture.init(mContext, width, height, info, flags)) {
                        rendererCapture = currentRendererCapture;
                        UlienCaptureEvent event = UlienCaptureEvent.create(UlienCaptureEvent.EVENT_START_CAPTURING);
                        event.data = String.valueOf(threadId);
                        EventBus.getInstance().postMainThread(event);
                        if (state.getAndSet(STATE_CAPTURING) <= STATE_REQUEST_STOP) {
                            currentRendererCapture.releaseImmediately();
                            state.set(STATE_STOP);
                        }
                    } else {
                        state.set(STATE_STOP);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
        // when updating
        // local reference can avoid data race
        if (currentRendererCapture != null && currentRendererCapture.isInitialized() && currentRendererCapture.checkThread(threadId)) {
            currentRendererCapture.onFrameBufferUpdate(width, height, info, id, buffer);
        }
    }

    @Override
    public void onBusEvent(Object event_o) {
        if (event_o instanceof UlienCaptureEvent) {
            UlienCaptureEvent event = (UlienCaptureEvent) event_o;
            if (event.code == UlienCaptureEvent.EVENT_STOP_CAPTURING) {
                RendererCapture currentRendererCapture = rendererCapture;
                long threadId = -1;
                try {
                    // Data that is missing or not a number leaves -1, which is meant to fail
                    // checkThread, so the state and renderer are then left as they are.
                    threadId = Long.parseLong(event.data);
                } catch (Exception ignored) {
                }
                if (currentRendererCapture != null && currentRendererCapture.checkThread(threadId)) {
                    state.set(STATE_STOP);
                    rendererCapture = null;
                }
                // The bridge is stopped whether or not this event came from the current renderer's
                // thread.
                stopBridge();

                if (event.describe != null && SettingsManager.reuseLastRecordFrameRate) {
                    try {
                        JSONObject jsonObject = new JSONObject(event.describe);
                        // optInt gives 0 and optDouble gives NaN when a key is missing, and both
                        // fail the > 0 test, so only a complete pair is saved.
                        int recordFps = jsonObject.optInt("last_record_frame_rate");
                        double recordInterval = jsonObject.optDouble("last_record_frame_interval");

                        if (recordInterval > 0 && recordFps > 0) {
                            SPUtils.saveLastFrameRate(mContext, recordFps);
                            SPUtils.saveLastFrameInterval(mContext, (float) recordInterval);
                        }
                    } catch (Throwable ignored) {
                    }
                }

            }
            MonitorConstants.callbackEvent("CaptureListenerOnEvent").put("code", event.code).put("desc", event.describe).put("data", event.data).flush();
        } else if (event_o instanceof UlienCaptureError) {
            UlienCaptureError error = (UlienCaptureError) event_o;
            // Any error bus event ends the session and drops every consumer, including the one the
            // first-frame timeout posts; its second stop finds no state to change.
            stopCaptureInternal(true, null, -1L);
            MonitorConstants.callbackEvent("CaptureListenerOnError").put("code", error.code).put("desc", error.message).flush();
        }
    }

    @Override
    long computeCaptureSize(int width, int height) {
        CaptureConfig config = captureConfig;
        if (config != null) {
            Point size = config.captureQuality().getIdealSize(width, height);
            return ((long) size.x << 32L) | size.y;
        }
        return -1;
    }

    public interface Function<T> {
        T invoke();
    }

}
