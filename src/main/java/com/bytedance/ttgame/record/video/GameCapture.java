/*
 * Static entry point for a game screen-recording and screenshot feature, plus the abstract
 * capture-session API that GameCaptureImpl implements. Most static methods first ask a proxy hook
 * through changeQuickRedirect and return its result if one comes back. Otherwise they pass their
 * arguments through ZeusTransformUtils under the screen-record plugin name before handing them to
 * Bridge, MonitorManager or Logger. Device id and host info must be set before create, because
 * create copies them into the single shared instance once. Screenshot and FPS queries return false
 * until Bridge.isInited is true.
 */
package com.bytedance.ttgame.record.video;

import android.content.Context;
import android.os.Environment;

import com.bytedance.gamerecord.ulien.utils.IMonitor;
import com.bytedance.gamerecord.ulien.utils.Logger;
import com.bytedance.ttgame.record.video.utils.FPSMonitorStatus;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.MonitorConstants;
import jaldalix.optional.screenrecord.MonitorManager;

import java.io.File;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public abstract class GameCapture {
    private static final String TAG = "GameCapture";

    /**
     * Passed to every PatchProxy.proxy call below; when that call returns a non-null result, the
     * method hands it back and skips its own body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * The one shared capture object, assigned in this class only by create; inst returns null
     * until create has built it.
     */
    protected static GameCaptureImpl instance = null;

    /**
     * Private, so only create reads it, when it builds the instance; a setDeviceId call made after
     * that does not change the id that instance received.
     */
    private static String sDeviceId;

    private static JSONObject hostInfo;

    /**
     * Read by init(Context) and forwarded to Bridge.init, so setDebugMode has to run before init
     * for the flag to take effect there.
     */
    private static boolean sDebug = false;

    /**
     * Application context captured by init(Context), wrapped for the plugin name like the other
     * arguments.
     */
    private static Context appContext;

    public static synchronized GameCapture create(final Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true,
                "a6f3c58deb747da6e7dee3012b197300");
        if (result != null) {
            return (GameCapture) result.result;
        }
        Context hookedContext = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        // If wrapping yields null, nothing is built and the current instance, which may still be
        // null, is returned.
        if(hookedContext!= null)
        {
            // Builds the instance only on the first successful call; later calls return that same
            // object even when given another context.
            if (instance == null) {
                if (sDeviceId == null || sDeviceId.length() == 0) {
                    // An empty or missing id only logs a warning; creation still goes ahead with
                    // it.
                    UlienLog.w(TAG, "deviceId is empty!");
                }
                instance = new GameCaptureImpl(hookedContext, sDeviceId, hostInfo);
            }
        }
        return instance;
    }

    /**
     * 内部deviceId
     *
     * @param deviceId
     */
    @Deprecated
    public static void setDeviceId(String deviceId) {
        sDeviceId = deviceId;
    }

    @Deprecated
    public static void setHostInfo(JSONObject hostInfo) {
        GameCapture.hostInfo = hostInfo;
    }

    @Deprecated
    public static void setMonitorImpl(final IMonitor monitorImpl) {
        IMonitor hookedMonitorImpl= (IMonitor) ZeusTransformUtils.wrapperContextForParams(monitorImpl, IMonitor.class, "jaldalix.plugin.screenrecord");
        // The monitor is wrapped here and then handed to setMonitor, which runs the proxy check
        // and wraps it again before registering.
        setMonitor(hookedMonitorImpl);
    }

    /**
     * 提供上报的指标
     *
     * @param monitorImpl
     */
    public static void setMonitor(final IMonitor monitorImpl) {
        if (PatchProxy.proxy(new Object[]{monitorImpl}, null, changeQuickRedirect, true, "0395cd3450422fcea79dd3ce462ba34f")
                != null) {
            return;
        }
        IMonitor hookedMonitorImpl= (IMonitor) ZeusTransformUtils.wrapperContextForParams(monitorImpl, IMonitor.class, "jaldalix.plugin.screenrecord");
        MonitorManager.getInstance().setMonitorImpl(hookedMonitorImpl);
    }

    /**
     * 取消某个指标的监听
     *
     * @param monitor
     */
    public static void removeMonitor(final IMonitor monitor) {
        if (PatchProxy.proxy(new Object[]{monitor}, null, changeQuickRedirect, true, "7305fec047c76de5493552008fbf000e")
                != null) {
            return;
        }
        IMonitor hookedMonitor= (IMonitor) ZeusTransformUtils.wrapperContextForParams(monitor, IMonitor.class, "jaldalix.plugin.screenrecord");
        MonitorManager.getInstance().removeMonitor(hookedMonitor);
    }


    /**
     * 设置logger，用于日志收集
     *
     * @param logger
     */
    public static void setLogger(Logger.ILogger logger) {
        if (PatchProxy.proxy(new Object[]{logger}, null, changeQuickRedirect, true, "ff2bd2c433575ef203563eaa6c662a2c")
                != null) {
            return;
        }
        Logger.ILogger hookedLogger= (Logger.ILogger) ZeusTransformUtils.wrapperContextForParams(logger, Logger.ILogger.class, "jaldalix.plugin.screenrecord");
        Logger.setLogger(hookedLogger);
    }

    /**
     * 取消某个logger
     *
     * @param logger
     */
    public static void removeLogger(Logger.ILogger logger) {
        if (PatchProxy.proxy(new Object[]{logger}, null, changeQuickRedirect, true, "51dc66fa9470b1b975bb4b262e9b2dea")
                != null) {
            return;
        }
        Logger.ILogger hookedLogger= (Logger.ILogger) ZeusTransformUtils.wrapperContextForParams(logger, Logger.ILogger.class, "jaldalix.plugin.screenrecord");
        Logger.removeLogger(hookedLogger);
    }

    public static GameCapture inst() {
        return instance;
    }

    /**
     * 用于加载调试日志
     *
     * @param isDebug
     */
    public static void setDebugMode(boolean isDebug) {
        // The boolean is boxed as a Byte, 1 for true and 0 for false, to fit the proxy's argument
        // array.
        if (PatchProxy.proxy(new Object[]{new Byte(isDebug ? (byte) 1 : (byte) 0)}, null, changeQuickRedirect, true,
                "61f5dd5e1a983564e39297ba7a8a8096") != null) {
            return;
        }
        sDebug = isDebug;
        // Keeps the local flag and the log utility's debug switch in step.
        UlienLog.setDebug(isDebug);
    }

    public static boolean init(final Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true,
                "019fd12e5d3ee8980a3ced19b2649d85");
        if (result != null) {
            return (Boolean) result.result;
        }
        Context hookedContext= (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        if(hookedContext!=null)
        {
            // Stores the application context rather than the passed one, wrapped and cast through
            // the plugin helpers; skipped when wrapping returned null.
            appContext = (Context) ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(hookedContext.getApplicationContext(),"jaldalix.plugin.screenrecord"),Context.class, "jaldalix.plugin.screenrecord");
        }
        // Uses the stored flag, so it is false unless setDebugMode ran earlier; the return value
        // is whatever Bridge.init reports.
        return Bridge.init(sDebug);
    }

    /**
     * 引擎初始化
     *
     * @param isDebug 用于加载调试日志
     */
    @Deprecated
    public static boolean init(boolean isDebug) {
        // Sets the debug switch first so UlienLog logs in debug mode during Bridge initialisation.
        setDebugMode(isDebug);
        return Bridge.init(isDebug);
    }

    /**
     * 截屏
     *
     * @param context  用于获取截图存储目录
     * @param callback 接收处理回调
     * @return true 截屏判断成功；false 未初始化或截屏失败
     */
    public static boolean screenShot(Context context, final ScreenShotCallback callback) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, callback}, null, changeQuickRedirect, true,
                "10ec7261bdf901448e45a1f1aced8e01");
        if (result != null) {
            return (Boolean) result.result;
        }
        Context hookedContext= (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        ScreenShotCallback hookedCallback = (ScreenShotCallback) ZeusTransformUtils.wrapperContextForParams(callback, ScreenShotCallback.class, "jaldalix.plugin.screenrecord");

        if (Bridge.isInited()) {
            // The name comes from the current millisecond clock, e.g. a call at time 12345 gives
            // screenshot_12345.png.
            String fileName = "screenshot_" + System.currentTimeMillis() + ".png";
            // App-specific pictures directory on external storage; no storage permission is needed
            // for it.
            File dir = hookedContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Without shared storage there is no directory, and the call fails.
            if (dir == null) {
                return false;
            }
            String filePath = dir.getAbsolutePath() + File.separator + fileName;
            UlienLog.d(TAG, "screen_shot:" + filePath);
            // The returned boolean only says the request was accepted; the image result arrives
            // through the callback.
            return Bridge.screenShot(filePath, hookedCallback);
        }
        return false;
    }

    /**
     * 截屏
     *
     * @param filePath 截图保存路径
     * @param callback 接收处理回调
     * @return true 截屏判断成功；false 未初始化或截屏失败
     */
    public static boolean screenShot(String filePath, final ScreenShotCallback callback) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{filePath, callback}, null, changeQuickRedirect, true,
                "432ac5938ab1dd11077bc9e962c8d34a");
        if (result != null) {
            return (Boolean) result.result;
        }
        ScreenShotCallback hookedCallback = (ScreenShotCallback) ZeusTransformUtils.wrapperContextForParams(callback, ScreenShotCallback.class, "jaldalix.plugin.screenrecord");

        if (Bridge.isInited()) {
            // Unlike the context overload, the caller picks the full path, and no directory check
            // is made here.
            return Bridge.screenShot(filePath, hookedCallback);
        }
        return false;
    }

    /**
     * 设置游戏引擎类型
     *
     * @param type 引擎类型
     */
    public static void setInitGameType(final GameEngineType type) {
        if (PatchProxy.proxy(new Object[]{type}, null, changeQuickRedirect, true, "14e754c2fcca28c48e14433dbce5af0f")
                != null) {
            return;
        }
        // Forwarded without any initialisation check, so it can be called before init.
        Bridge.setInitGameType(type);
    }

    /**
     * 是否开启帧率监测
     * 帧率结果需要通过调用getNativeFPSMonitorStatus查询
     *
     * @param enableFPSMonitor 开关
     */
    public static void setEnableNativeFPSMonitor(boolean enableFPSMonitor) {
        if (PatchProxy.proxy(new Object[]{new Byte(enableFPSMonitor ? (byte) 1 : (byte) 0)}, null, changeQuickRedirect, true,
                "ab1d148c4c3b25a762d84fd291f89296") != null) {
            return;
        }
        // Only switches monitoring; readings are fetched separately through
        // getNativeFPSMonitorStatus.
        Bridge.setEnableFPSMonitor(enableFPSMonitor);
    }

    /**
     * 获取当前帧率
     *
     * @param status 外部帧率监测接收器
     * @return 是否成功获取帧率数据
     */
    public static boolean getNativeFPSMonitorStatus(FPSMonitorStatus status) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{status}, null, changeQuickRedirect, true,
                "1b51298ae19d588abf15bceac614e00e");
        if (result != null) {
            return (Boolean) result.result;
        }
        if (Bridge.isInited()) {
            if (status == null) {
                // With a null argument a fresh receiver is filled and then dropped, so the caller
                // only learns the boolean result.
                status = new FPSMonitorStatus();
            }
            // The native call fills status.buffer; index 0 holds the frame rate, 1 the big-jank
            // count and 2 the small-jank count, and the fields are copied only when the call
            // reports success.
            if (Bridge.native_getFPSMonitorData(status.buffer)) {
                status.fps = status.buffer.get(0);
                status.bigJank = status.buffer.get(1);
                status.smallJank = status.buffer.get(2);
                return true;
            }
        }

        return false;
    }

    /**
     * 判断游戏是否支持录屏
     *
     * @param callback 是否支持回调
     */
    public static void checkGameSupported(final SupportCaptureCallBack callback) {
        if (PatchProxy.proxy(new Object[]{callback}, null, changeQuickRedirect, true, "8222a01f0c653d017b23f8464ddd9080")
                != null) {
            return;
        }
        SupportCaptureCallBack  hookedCallback = (SupportCaptureCallBack) ZeusTransformUtils.wrapperContextForParams(callback, SupportCaptureCallBack.class, "jaldalix.plugin.screenrecord");
        // The API event is flushed before Bridge is asked, so the call is reported even if the
        // check never answers.
        MonitorConstants.apiEvent("checkGameSupported").flush();
        Bridge.checkGameSupported(hookedCallback);
    }

    /**
     * Package-private configuration hooks; only classes in this package, such as GameCaptureImpl,
     * can call them.
     */
    abstract void configureCapture(RendererType renderType,
                                   boolean enableMix, boolean enableLowQuality,
                                   int width, int height, int fps, int bitRate);

    /**
     * Same settings as configureCapture plus a ByteBuffer supplied by the caller.
     */
    abstract void configureCaptureWithBuffer(RendererType renderType, boolean enableMix, boolean enableLowQuality, int width, int height, int fps, int bitRate,
                                             ByteBuffer buffer);

    abstract long computeCaptureSize(int width, int height);

    /**
     * Public session methods reached through the object returned by create or inst.
     */
    public abstract void resumeCapture();

    public abstract void pauseCapture();

    public abstract void stopCapture(CaptureConsumer consumer);

    public abstract void stopCaptureWithTimeoutMs(CaptureConsumer consumer, long time);

    public abstract void release();

    public abstract boolean isStopped();

    /**
     * Takes both the configuration and the consumer that receives the capture output.
     */
    public abstract void startCapture(CaptureConfig config, final CaptureConsumer consumer);

    public abstract CaptureConfig getCurrentCaptureConfig();

    /**
     * Error and event callback pair; nothing in this class registers or invokes one.
     */
    public interface Listener {
        void onError(UlienError error);
        void onEvent(UlienEvent event);
    }

    public abstract void checkGameRendererType(final GameTypeCallBack callBack);
}
