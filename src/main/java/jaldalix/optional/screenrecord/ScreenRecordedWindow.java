/*
 * Shows a draggable floating button inside the host activity's window that starts and stops a free
 * screen recording and shows the elapsed time while recording. Show and hide requests from
 * setWindowVisible become MSG_SHOW or MSG_DESTROY messages on a main-looper handler, which
 * inflates, adds, binds or removes the view. The touch listener moves the window by editing the
 * shared layoutParams and decides whether a gesture counts as a tap, which the click listener then
 * turns into a start or stop through IScreenRecordService. While recording, an observer on the
 * core service's time LiveData feeds updateRecordTime. The result callback restores the idle icon,
 * drops that observer, and then forwards or saves the result.
 */
package jaldalix.optional.screenrecord;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.bytedance.ttgame.tob.common.host.framework.lifecycle.AppLifecycleManager;
import com.bytedance.ttgame.tob.common.host.framework.util.CustomToast;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.ScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import android.arch.lifecycle.Observer;
import jaldalix.plugin.screenrecord.R;

/**
 * The activity returned by getActivity is the one resolved once in the constructor, and it stays
 * fixed for the life of the window.
 */
public class ScreenRecordedWindow extends FrameLayout implements ActivityProvider {
    private static final String TAG = "Record.ScreenRecordedWindow";
    /**
     * Message codes for MessageHandler, so every view change runs on the main thread whichever
     * thread asks for it.
     */
    private static final int MSG_SHOW = 0;
    private static final int MSG_DESTROY = 1;
    private static final int MSG_SHOW_ICON = 2;
    private static final int MSG_RESET_TIME = 3;
    private static final int MSG_UPDATE_TIME = 4;
    /**
     * Delay before the layout is refreshed after a configuration change.
     */
    private static final int UPDATE_DELAY_MS = 500;
    private static final int ONE_SECOND_MS = 1000;

    private final Activity activity;
    private WindowManager windowManager;
    private Display display;
    /**
     * Reused buffer that display.getRealSize fills. It is refreshed when the window is shown and
     * on every drag move.
     */
    private Point screenSize;
    private ImageView recordIcon;
    private ImageView recordingIcon;
    private TextView timeText;

    /**
     * True only between a successful addView in attachToWindow and destroy. It guards against
     * adding the view twice or removing a view that was never added.
     */
    private boolean attached = false;
    /**
     * A single params object is shared by attachToWindow, dragging and the configuration-change
     * refresh. Drag offsets stay in it until the next show recomputes x and y.
     */
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    /**
     * Written by the touch listener and read by the click listener. ACTION_DOWN sets it to true,
     * and ACTION_UP replaces it with the slop test before the click fires.
     */
    private boolean clicked = false;
    private Observer<Long> timeObserver;
    private RecordCallback<RecordResult> recordCallback;
    /**
     * Bound to the main looper in init, so attach, destroy and icon updates all run on the UI
     * thread.
     */
    private MessageHandler handler = null;
    private HandlerThread updateHandlerThread;

    public ScreenRecordedWindow(Context context) {
        // The context is wrapped for the plugin package before it reaches FrameLayout. The same
        // context is then cast to Activity, so callers must pass an Activity.
        super((Context) ZeusTransformUtils.wrapperContextForParams(
                context,
                Context.class,
                "jaldalix.plugin.screenrecord"));
        this.activity = ZeusTransformUtils.wrapperContext2Activity(
                (Activity) ZeusTransformUtils.preCheckCast(
                        getContext(),
                        Activity.class,
                        "jaldalix.plugin.screenrecord"), "jaldalix.plugin.screenrecord");
        init();
    }

    private void init() {
        // This is only a first value: destroy nulls it, and attachToWindow fetches it again on the
        // next show.
        windowManager = activity.getWindowManager();
        display = windowManager.getDefaultDisplay();
        screenSize = new Point();

        // Started here and quit in destroy. init runs only from the constructor.
        updateHandlerThread = new HandlerThread("FloatScreenRecordedThread");
        updateHandlerThread.start();
        handler = new MessageHandler(Looper.getMainLooper());
    }

    public void setRecordCallback(RecordCallback<RecordResult> recordCallback) {
        // Stored wrapped, and read through callbackOf when a recording result arrives. A failure
        // is always forwarded to it; a success is forwarded only when the free-record callback
        // feature is on.
        this.recordCallback = (RecordCallback) ZeusTransformUtils.wrapperContextForParams(
                recordCallback,
                RecordCallback.class,
                "jaldalix.plugin.screenrecord");
    }

    /**
     * 显示或隐藏录屏悬浮窗，隐藏时若正在录屏则先停止录屏
     *
     * @param isShow 是否显示
     */
    public void setWindowVisible(boolean isShow) {
        ALogger.d(TAG, "ScreenRecordedWinShow: " + isShow);

        if (isShow) {
            // 已显示，跳过
            if (attached) { return; }

            handler.sendEmptyMessage(MSG_SHOW);
        } else {
            RecordCoreService recordCoreService = (RecordCoreService) ZeusTransformUtils.preCheckCast(
                    ServiceManager.getService(RecordCoreService.class),
                    RecordCoreService.class,
                    "jaldalix.plugin.screenrecord");
            // Stays null when the core service is missing or has no value yet. The report then
            // sends 0.
            Long duration = null;
            if (recordCoreService != null) {
                duration = (Long) ZeusTransformUtils.preCheckCast(
                        recordCoreService.observeCurrentTimes().getValue(),
                        Long.class,
                        "jaldalix.plugin.screenrecord");
            }

            // 如果录屏中，停止录屏
            if (isRecording()) {
                ScreenRecordAppLogUtils
                        .reportPopBallResult(
                                "success",
                                duration == null ? 0L : duration,
                                "cover");

                // Stopping is requested before MSG_DESTROY is queued, so the stop call is made
                // while the window is still in place.
                stopRecord();
            }

            // Queued even when the window was never shown. destroy skips removeView in that case.
            handler.sendEmptyMessage(MSG_DESTROY);
        }
    }

    /**
     * Reports false when no IScreenRecordService is registered, so callers treat a missing service
     * as idle.
     */
    private boolean isRecording() {
        IScreenRecordService screenRecordService = (IScreenRecordService) ZeusTransformUtils.preCheckCast(
                ServiceManager.getService(IScreenRecordService.class),
                IScreenRecordService.class,
                "jaldalix.plugin.screenrecord");
        if (screenRecordService != null) {
            return screenRecordService.isRecording();
        }
        return false;
    }

    /**
     * Tries the FreeRecordController path first. The ScreenRecordService path runs only if that
     * attempt throws; a service that matches neither type does nothing. The null inner callback
     * means the wrapper only shows the error toast.
     */
    private void stopRecord() {
        IScreenRecordService screenRecordService = (IScreenRecordService) ZeusTransformUtils.preCheckCast(
                ServiceManager.getService(IScreenRecordService.class),
                IScreenRecordService.class,
                "jaldalix.plugin.screenrecord");
        if (screenRecordService != null) {
            try {
                // If the service is not a FreeRecordController, no exception is thrown, so the
                // catch-branch fallback is not reached either.
                if (ZeusTransformUtils.instanceOf(screenRecordService, FreeRecordController.class)) {
                    ALogger.d(TAG, "freeRecordStop. screenRecordService is IFreeRecordService");
                    ((FreeRecordController) ZeusTransformUtils.preCheckCast(
                            screenRecordService,
                            FreeRecordController.class,
                            "jaldalix.plugin.screenrecord"))
                            .freeRecordStop(wrapCallback((RecordCallback) null));
                }
            } catch (Throwable th) {
                if (ZeusTransformUtils.instanceOf(screenRecordService, ScreenRecordService.class)) {
                    ALogger.d(TAG, "freeRecordStop. screenRecordService is ScreenRecordService");
                    ((ScreenRecordService) ZeusTransformUtils.preCheckCast(
                            screenRecordService,
                            ScreenRecordService.class,
                            "jaldalix.plugin.screenrecord"))
                            .freeRecordStop(wrapCallback((RecordCallback) null));
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The refresh reuses the current layoutParams, including any drag offset, rather than
        // recomputing the position.
        super.onConfigurationChanged(newConfig);

        // 延迟500ms后刷新悬浮窗布局
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once destroy has cleared windowManager, a refresh posted before it does nothing.
                if (windowManager != null) {
                    windowManager.updateViewLayout(ScreenRecordedWindow.this, layoutParams);
                }
            }
        }, UPDATE_DELAY_MS);
    }

    private void destroy() {
        // Removing only when attached avoids removing a view the manager never added. Clearing
        // windowManager makes later drags and layout refreshes skip the window until it is shown
        // again, and the layout goes so that a later show inflates it once.
        if (windowManager != null && attached) {
            windowManager.removeView(ScreenRecordedWindow.this);
        }

        attached = false;
        windowManager = null;
        removeAllViews();
        updateHandlerThread.quit();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * attached is set only after addView returns, so a failed add leaves the window marked as not
     * shown.
     */
    private void attachToWindow() {
        // A second show queued before the first was handled finds the window already added.
        if (activity == null || attached) {
            return;
        }

        // Inflates into this view as the parent. destroy calls removeAllViews, so each show starts
        // from a fresh tree, and bindViews must run after this step to find the new children.
        ZeusTransformUtils.inflate(
                (LayoutInflater)ZeusTransformUtils.preCheckCast(
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                LayoutInflater.class,
                "jaldalix.plugin.screenrecord"),
                ZeusTransformUtils.mapRes(R.layout.union_floating_screen_record, "layout", "union_floating_screen_record"), ScreenRecordedWindow.this, "jaldalix.plugin.screenrecord");

        // Fetched again because destroy cleared it.
        windowManager = activity.getWindowManager();
        windowManager.addView(this, getCommonLayoutParams());
        attached = true;
    }

    /**
     * TYPE_APPLICATION ties the window to the activity, and FLAG_NOT_FOCUSABLE leaves key input
     * with the activity. x and y are recomputed on every show. On a 1080x2340 screen at density 3,
     * dpToPx(40) is 120 and dpToPx(80) is 240, so x = 540 - 120 = 420 and y = 240 - 1170 = -930.
     */
    private WindowManager.LayoutParams getCommonLayoutParams() {
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity != null) {
            // On API 28 and above, the activity window's cutout mode is copied so the overlay lays
            // out around a notch the same way the activity does.
            layoutParams.layoutInDisplayCutoutMode = activity.getWindow().getAttributes()
                    .layoutInDisplayCutoutMode;
        }
        layoutParams.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // getRealSize includes the system bar areas, so the offsets are based on the full physical
        // screen.
        display.getRealSize(screenSize);
        int width = screenSize.x;
        int height = screenSize.y;
        layoutParams.x = width / 2 - dpToPx(40);
        layoutParams.y = dpToPx(80) - height / 2;

        return layoutParams;
    }

    /**
     * Finds views in the tree that attachToWindow just inflated, so it must follow that call; the
     * MSG_SHOW case keeps this order. The listeners go on the rl_record container, so dragging and
     * tapping both start there.
     */
    private void bindViews() {
        FrameLayout recordLayout = (FrameLayout) ZeusTransformUtils.preCheckCast(
                findViewById(
                ZeusTransformUtils.mapRes(R.id.rl_record, "id", "rl_record")),
                FrameLayout.class,
                "jaldalix.plugin.screenrecord");
        recordLayout.setOnTouchListener(touchListener);
        recordLayout.setOnClickListener(clickListener);

        recordIcon = (ImageView) ZeusTransformUtils.preCheckCast(
                findViewById(
                ZeusTransformUtils.mapRes(R.id.iv_record_icon, "id", "iv_record_icon")),
                ImageView.class,
                "jaldalix.plugin.screenrecord");
        recordingIcon = (ImageView) ZeusTransformUtils.preCheckCast(
                findViewById(
                ZeusTransformUtils.mapRes(R.id.iv_recording_icon, "id", "iv_recording_icon")),
                ImageView.class,
                "jaldalix.plugin.screenrecord");
        timeText = (TextView) ZeusTransformUtils.preCheckCast(
                findViewById(ZeusTransformUtils.mapRes(R.id.tv_record_time, "id", "tv_record_time")),
                TextView.class,
                "jaldalix.plugin.screenrecord");
    }

    /**
     * One listener instance serves every gesture, so lastX and lastY carry over from ACTION_DOWN
     * to each following ACTION_MOVE.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        float lastX = 0;
        float lastY = 0;
        float rawX = 0;
        float rawY = 0;
        float deltaX = 0;
        float deltaY = 0;
        boolean checkClick = false;
        final Point downPoint = new Point();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The action is not masked, so secondary-pointer events match no case and are ignored.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :
                    // Set tentatively here. ACTION_UP decides whether this gesture really was a
                    // tap.
                    clicked = true;
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    downPoint.x = (int) lastX;
                    downPoint.y = (int) lastY;
                    break;
                case MotionEvent.ACTION_MOVE :
                    rawX = event.getRawX();
                    rawY = event.getRawY();
                    deltaX = rawX - lastX;
                    deltaY = rawY - lastY;
                    display.getRealSize(screenSize);

                    // The compound assignment narrows the float sum back to int. For example, x =
                    // 420 with deltaX = 3.7 becomes 423, while lastX takes the exact raw value.
                    layoutParams.x += deltaX;
                    layoutParams.y += deltaY;

                    // A move that arrives after destroy does not touch the window manager.
                    if (windowManager != null) {
                        windowManager.updateViewLayout(ScreenRecordedWindow.this, layoutParams);
                    }

                    lastX = rawX;
                    lastY = rawY;
                    break;
                case MotionEvent.ACTION_UP :
                    // 抬起点与按下点的距离在触摸阈值内时视为点击
                    clicked = isWithinTapSlop(event, downPoint);
                    rawX = event.getRawX();
                    rawY = event.getRawY();
                    deltaX = rawX - lastX;
                    deltaY = rawY - lastY;

                    float limit = screenSize.y - getHeight() / 2;
                    if (rawY < limit) {
                        checkClick = false;
                    }
            }

            // Returning false lets the view run its own touch handling, which performs the click
            // after ACTION_UP has already updated clicked.
            return false;
        }
    };

    OnClickListener clickListener = new OnClickListener() {
        private long lastClickTime = 0;
        // A tap within 1000 ms of the last handled tap is ignored. With the last tap at 5000 ms, a
        // tap at 5800 ms gives 800 < 1000 and returns early, while one at 6000 ms is handled.
        public static final int CLICK_INTERVAL_MS = 1000;

        @Override
        public void onClick(View v) {

            IScreenRecordService screenRecordService = (IScreenRecordService) ZeusTransformUtils.preCheckCast(
                    ServiceManager.getService(IScreenRecordService.class),
                    IScreenRecordService.class,
                    "jaldalix.plugin.screenrecord");
            // clicked is false when the finger moved past the slop, so releasing a drag does not
            // toggle recording.
            if (clicked && screenRecordService != null) {
                // Only the FreeRecord strategy may be toggled from this button; other strategies
                // are logged and ignored.
                if (screenRecordService.getRecordStrategyType() != RecordStrategyType.FreeRecord) {
                    ALogger.e(TAG, "current RecordOperationType = " + screenRecordService.getRecordStrategyType() + ", can't click action");
                    return;
                }
                if (System.currentTimeMillis() - lastClickTime < CLICK_INTERVAL_MS) {
                    return;
                }

                if (isRecording()) {
                    // Stopping is requested first, then the current duration is read for the
                    // report. A null value is reported as 0.
                    stopRecord();
                    RecordCoreService recordCoreService = (RecordCoreService) ZeusTransformUtils.preCheckCast(
                            ServiceManager.getService(RecordCoreService.class),
                            RecordCoreService.class,
                            "jaldalix.plugin.screenrecord");
                    Long duration = (Long) ZeusTransformUtils.preCheckCast(
                            recordCoreService.observeCurrentTimes().getValue(),
                            Long.class,
                            "jaldalix.plugin.screenrecord");
                    ScreenRecordAppLogUtils
                            .reportPopBallResult(
                                    "success",
                                    duration == null ? 0L : duration,
                                    "success");
                    // The two labels name the state before and after the tap: on to off here, off
                    // to on in the start branch.
                    ScreenRecordAppLogUtils
                            .reportPopBallClick("on",
                                    "off");
                } else {
                    startRecord();
                    ScreenRecordAppLogUtils
                            .reportPopBallClick("off",
                                    "on");
                }
                // Updated only after a tap passes every check, so ignored taps do not extend the
                // 1000 ms window.
                lastClickTime = System.currentTimeMillis();
            } else {
                ALogger.e(TAG, "skip, isClick=" + clicked + " service=" + screenRecordService);
            }
        }
    };

    /**
     * 开始录屏
     */
    private void startRecord() {
        final RecordCoreService coreService = (RecordCoreService) ZeusTransformUtils.preCheckCast(
                ServiceManager.getService(RecordCoreService.class),
                RecordCoreService.class,
                "jaldalix.plugin.screenrecord");
        // No start when there is no activity, a recording is already running, or the core service
        // is missing. isRecording is called a second time only to build the log text.
        if (activity == null || isRecording() || coreService == null) {
            ALogger.e(TAG, "start record, activity=" + activity + " isRecording=" + isRecording() +
                    " coreService=" + coreService);
            return;
        }
        // A new observer is made for each start and stored, so the result callback can remove this
        // exact one.
        timeObserver = new Observer<Long>() {
            @Override
            public void onChanged(Long duration) {
                onTimeChanged(duration);
            }

            public void onTimeChanged(Long duration) {
                if (duration != null) {
                    updateRecordTime(duration);
                }
            }
        };
        // observeForever is not tied to a lifecycle, so updates continue until the result callback
        // removes the observer.
        coreService.observeCurrentTimes().observeForever(timeObserver);
        IScreenRecordService screenRecordService = (IScreenRecordService) ZeusTransformUtils.preCheckCast(
                ServiceManager.getService(IScreenRecordService.class),
                IScreenRecordService.class,
                "jaldalix.plugin.screenrecord");
        // 注册回调
        RecordCallback<RecordResult> recordCallback = new RecordCallback<RecordResult>() {
            @Override
            public void onResult(RecordResult result, RecordException error) {
                handlerOf(ScreenRecordedWindow.this).sendEmptyMessage(MSG_SHOW_ICON);
                if (timeObserverOf(ScreenRecordedWindow.this) != null) {
                    ALogger.i(TAG, "remove time observe");
                    coreService.observeCurrentTimes().removeObserver(timeObserverOf(ScreenRecordedWindow.this));
                }
                // A successful result goes to the external callback only when the feature flag is
                // on and a callback is set. Otherwise it goes to saveRecord.
                if (result != null) {
                    if (RecordFeatureConfig.Companion.load().getEnableFreeRecordCallback()
                            && callbackOf(ScreenRecordedWindow.this) != null) {
                        callbackOf(ScreenRecordedWindow.this).onResult(result, error);
                    } else {
                        saveRecordOf(ScreenRecordedWindow.this, result);
                    }
                } else {
                    // A failure is forwarded whenever a callback is set, whatever the flag says.
                    // Without one, it is only logged.
                    if (callbackOf(ScreenRecordedWindow.this) != null) {
                        callbackOf(ScreenRecordedWindow.this).onResult(null, error);
                    } else {
                        ALogger.i(TAG, "record fail", error);
                    }
                }
            }
        };
        // Same order as stopRecord: the FreeRecordController path first, and the
        // ScreenRecordService path only if that throws.
        if (screenRecordService != null) {
            try {
                if (ZeusTransformUtils.instanceOf(screenRecordService, FreeRecordController.class)) {
                    ALogger.d(TAG, "freeRecordStart. screenRecordService is IFreeRecordService");
                    ((FreeRecordController) ZeusTransformUtils.preCheckCast(
                            screenRecordService,
                            FreeRecordController.class,
                            "jaldalix.plugin.screenrecord"))
                            .freeRecordStart(recordCallback);
                }
            } catch (Throwable th) {
                if (ZeusTransformUtils.instanceOf(screenRecordService, ScreenRecordService.class)) {
                    ALogger.d(TAG, "freeRecordStart. screenRecordService is ScreenRecordService");
                    ((ScreenRecordService) ZeusTransformUtils.preCheckCast(
                            screenRecordService,
                            ScreenRecordService.class,
                            "jaldalix.plugin.screenrecord"))
                            .freeRecordStart(recordCallback);
                }
            }
        }
    }

    /**
     * 保存录屏
     * @param recordResult 录屏结果
     */
    private void saveRecord(RecordResult recordResult) {
        // When auto-save is off, the result is not saved here and nothing is shown.
        boolean isAutoSave = RecordFeatureConfig.Companion.load().isFreeRecordToAutoSave();
        if (isAutoSave) {
            ((IScreenRecordService) ZeusTransformUtils.preCheckCast(
                    ServiceManager.getService(IScreenRecordService.class),
                    IScreenRecordService.class,
                    "jaldalix.plugin.screenrecord"))
                    .saveRecord(recordResult, new RecordCallback<Video>() {
                        @Override
                        public void onResult(Video result, RecordException error) {
                            // A non-null Video means the save worked and the success toast is
                            // shown. Otherwise the error goes to the error toast.
                            if (result != null) {
                                CustomToast.showToast(
                                        (Activity) ZeusTransformUtils.preCheckCast(
                                                ZeusTransformUtils.wrapperContext(activityOf(ScreenRecordedWindow.this),
                                "jaldalix.plugin.screenrecord"),
                                                Activity.class,
                                                "jaldalix.plugin.screenrecord"),
                                        ZeusTransformUtils.mapRes(R.string.union_screen_record_save_success, "string", "union_screen_record_save_success")
                                );
                            } else {
                                RecordErrorToast.showErrorToast(
                                        (Activity) ZeusTransformUtils.preCheckCast(
                                                ZeusTransformUtils.wrapperContext(activityOf(ScreenRecordedWindow.this),
                                                "jaldalix.plugin.screenrecord"),
                                                Activity.class,
                                                "jaldalix.plugin.screenrecord"), error);
                            }
                        }
                    });
        }
    }

    /**
     * Both axes must move strictly less than the scaled slop. With a slop of 24 px, a move of (10,
     * 30) fails on y, so it is not a tap.
     */
    private boolean isWithinTapSlop(MotionEvent event, Point downPoint) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(activity);
        int touchSlop = viewConfiguration.getScaledTouchSlop();
        return Math.abs(event.getRawX() - downPoint.x) < touchSlop &&
                Math.abs(event.getRawY() - downPoint.y) < touchSlop;
    }

    /**
     * Runs on the looper given to it, which is the main looper, so the view work in every case
     * happens on the UI thread.
     */
    public class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW:
                    attachToWindow();
                    bindViews();
                    break;

                case MSG_DESTROY:
                    destroy();
                    break;

                case MSG_SHOW_ICON:
                    // These view fields are set in bindViews, so this case relies on the window
                    // having been shown first.
                    recordIcon.setVisibility(View.VISIBLE);
                    recordingIcon.setVisibility(View.GONE);
                    timeText.setVisibility(View.GONE);
                    break;

                case MSG_RESET_TIME:
                    // Puts the button in its recording look with a zeroed clock.
                    timeText.setText(DEFAULT_TIME_TEXT);
                    timeText.setVisibility(View.VISIBLE);
                    recordIcon.setVisibility(View.GONE);
                    recordingIcon.setVisibility(View.VISIBLE);
                    break;

                case MSG_UPDATE_TIME:
                    // arg2 holds the duration in ms narrowed to int. The first positive tick
                    // switches the button to the recording look if it is not in it already.
                    if (msg.arg2 > 0 && recordingIcon.getVisibility() != View.VISIBLE) {
                        timeText.setText(DEFAULT_TIME_TEXT);
                        timeText.setVisibility(View.VISIBLE);
                        recordIcon.setVisibility(View.GONE);
                        recordingIcon.setVisibility(View.VISIBLE);
                    }

                    // Sets the formatted text from updateRecordTime when one is present.
                    if (msg.obj != null) {
                        timeText.setText((CharSequence) ZeusTransformUtils.preCheckCast(
                                msg.obj,
                                CharSequence.class,
                                "jaldalix.plugin.screenrecord"));
                    }

                    break;
            }

        }
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel. 80 dp at
     * density 2.75 gives 220.5, which becomes 220.
     */
    private int dpToPx(float dp) {
        return (int) (dp * ZeusTransformUtils.getResources(
                                activity,
                                "jaldalix.plugin.screenrecord").getDisplayMetrics().density + 0.5f);
    }

    private static final String KEY_RECORD_DURATION = "recordDuration";
    private static final String KEY_RECORD_TIME = "recordTime";
    private static final String DEFAULT_TIME_TEXT = "00:00";

    /**
     * Called by the recording observer. Ticks that arrive while the app is in the background are
     * dropped, and the next foreground tick brings the text up to date.
     */
    public void updateRecordTime(long duration) {
        if (AppLifecycleManager.getInstance().isBackground()) {
            return;
        }

        Message message = Message.obtain();
        message.what = MSG_UPDATE_TIME;
        // 500 ms is added before formatting, while arg2 keeps the raw duration.
        message.obj = VideoUtils.formatDuration(duration + 500L);
        message.arg2 = (int)duration;

        handler.sendMessage(message);
    }

    /**
     * The returned callback always passes the error to RecordErrorToast first and then forwards
     * the result and error to the given callback when one is set. With a null callback, as in
     * stopRecord, only the toast step runs.
     */
    private <T> RecordCallback<T> wrapCallback(RecordCallback<T> callback) {
        final RecordCallback callbackWrapped = (RecordCallback) ZeusTransformUtils.wrapperContextForParams(
                callback,
                RecordCallback.class,
                "jaldalix.plugin.screenrecord");
        return new RecordCallback() {
            @Override
            public void onResult(Object result, RecordException error) {
                RecordErrorToast.showErrorToast(
                        (Activity) ZeusTransformUtils.preCheckCast(
                                ZeusTransformUtils.wrapperContext(activityOf(ScreenRecordedWindow.this),
                        "jaldalix.plugin.screenrecord"),
                                Activity.class,
                                "jaldalix.plugin.screenrecord"), error);

                if (callbackWrapped != null) {
                    callbackWrapped.onResult(result, error);
                }
            }
        };
    }

    /**
     * Static field handed to PatchProxy.proxy in saveRecordOf.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Static entry point used by the anonymous record callback to reach the private saveRecord on
     * a given window.
     */
    public static void saveRecordOf(ScreenRecordedWindow c, RecordResult recordResult) {
        // When PatchProxy.proxy returns non-null, the call counts as handled and saveRecord is
        // skipped.
        if (PatchProxy.proxy(new Object[]{c, recordResult}, null, changeQuickRedirect, true, "7ae3d1e1bf47fe52f52ee96e16ede0f3") != null) {
            return;
        }
        c.saveRecord(recordResult);
    }

/**
 * Static accessors let the anonymous callbacks read the window's private handler, observer,
 * callback and activity.
 */
public static  MessageHandler handlerOf (ScreenRecordedWindow c ) {
 	 return c.handler;
 } 

public static  Observer timeObserverOf (ScreenRecordedWindow c ) {
 	 return c.timeObserver;
 } 

public static  RecordCallback callbackOf (ScreenRecordedWindow c ) {
 	 return c.recordCallback;
 } 

public static  Activity activityOf (ScreenRecordedWindow c ) {
 	 return c.activity;
 } 
}
