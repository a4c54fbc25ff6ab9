/*
 * Java side of the native video capture library: it loads the library and starts its hook once,
 * starts and stops native recording, and has static entry points that turn native results (engine
 * and renderer codes, screenshot pixels, frame sizes, error codes) into enums, PNG files,
 * GameCapture configuration and metrics. Static state ties the calls together: the game type and
 * FPS-monitor flag must be set before init, init_status gates start, and sStartCaptureResult lets
 * stop run the native stop only after a successful start. Most steps also emit MonitorConstants
 * metrics.
 */
package com.bytedance.ttgame.record.video;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.bytedance.ttgame.record.video.base.LibsLoader;
import com.bytedance.ttgame.record.video.base.UlienCaptureError;
import com.bytedance.ttgame.record.video.codec.Quality;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.MonitorConstants;
import jaldalix.optional.screenrecord.VulkanRendererCapture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class Bridge {
    public static final String LIB_NAME = "ulien_video";
    private static final String TAG = "Bridge";
    /**
     * Selects bits 4 to 7 of an int.
     */
    static final int GAME_ENGINE_RENDERER_TYPE_MASK = 0x000000f0;

    /**
     * Written only inside the synchronized initVideoHook but read without the lock in
     * checkGameSupported, hence volatile.
     */
    private static volatile boolean inited = false;
    private static int sInitEngineType = GameEngineType.NONE.value;
    private static boolean sEnableFPSMonitor = false;
    /**
     * Starts as ERROR_NOT_INIT and after each init attempt holds 0 or a failure code; isInited and
     * startVideoRecord both read it.
     */
    private static int init_status = UlienCaptureError.ERROR_NOT_INIT;

    /**
     * -1 means no capture is running; start stores the native result here, and stop calls
     * nativeStop only when it is 0, then resets it, so a second stop or a stop after a failed
     * start does nothing.
     */
    private static int sStartCaptureResult = -1; // 记录开始屏幕录制的结果, 避免多次开启关闭, 目前只支持一对关联的动作;

    /**
     * Read only when initVideoHook calls nativeInitHook, so a value set after a successful init
     * has no effect.
     */
    static void setInitGameType(GameEngineType type) {
        sInitEngineType = type.value;
    }

    /**
     * Forwarded to native code only right after a successful init; later calls change just this
     * field.
     */
    static void setEnableFPSMonitor(boolean enable) {
        sEnableFPSMonitor = enable;
    }

    static boolean isInited() {
        return init_status == 0;
    }

    static boolean init(boolean isDirect) {
        return initVideoHook(isDirect) == 0;
    }

    /**
     * Synchronized so two callers cannot load and initialise the library at the same time. After
     * success, later calls return the cached 0 without touching native code; after a failure
     * inited stays false, so the next call retries both the load and the native init.
     */
    private static synchronized int initVideoHook(boolean isDirect) {

        if (inited) {
            return init_status;
        }

        if (LibsLoader.load(Bridge.LIB_NAME)) {
            // isDirect goes into the native checkOnly parameter, and debugVal is fixed at 0.
            int init_code = nativeInitHook(sInitEngineType, isDirect, 0);
            if (init_code == 0) {
                init_status = 0;
                inited = true;

                // Sent only once the hook is up, since the native side is not ready before.
                native_setEnableFPSMonitor(sEnableFPSMonitor);
            } else {
                init_status = UlienCaptureError.ERROR_HOOK_LIB_INIT_FAIL;
                inited = false;
                UlienLog.e(TAG, "native init hook fail, state code: " + init_code);
            }
        } else {
            init_status = UlienCaptureError.ERROR_LOAD_VIDEO_LIB_FAIL;
            inited = false;
        }

        return init_status;
    }

    /**
     * Returns true only when the native start returned 0; the stored result decides whether a
     * later stop does anything.
     */
    static boolean start(CaptureConfig captureConfig) {
        captureConfig = (CaptureConfig) ZeusTransformUtils.wrapperContextForParams(captureConfig, CaptureConfig.class,
                "jaldalix.plugin.screenrecord");
        int startRet = startVideoRecord();
        sStartCaptureResult = startRet;

        // "video" and "result" both carry the same start code; the quality string comes from the
        // wrapped config.
        MonitorConstants.metricEvent("ulien_start_capture")
                .putCategory("encode_quality", captureConfig.captureQuality().toString())
                .putCategory("video", startRet)
                .putCategory("result", startRet)
                .flush();

        return sStartCaptureResult == 0;
    }

    /**
     * Without a successful init the native start is skipped and the init failure code itself is
     * returned, e.g. ERROR_NOT_INIT before any init call.
     */
    private static int startVideoRecord() {
        int result = Bridge.init_status;
        if (Bridge.init_status == 0) {
            result = Bridge.nativeStart();
        }
        MonitorConstants.sdkEvent("startVideoRecordResult")
                .put("result", result)
                .flush();
        MonitorConstants.metricEvent("ulien_native_start")
                .putCategory("result", result)
                .flush();

        // Any non-zero result, including an init failure code, is posted on the main thread as a
        // UlienCaptureError.
        if (result != 0) {
            // native 捕获开启报错;
            EventBus.getInstance().postMainThread(UlienCaptureError.create(result));
        }

        return result;
    }


    static native int nativeInitHook(int initGameType, boolean checkOnly, int debugVal);

    static native int nativeStart();

    static native int nativeStop();

    /**
     * check game engine && capture renderer info
     */
    static native void nativeCheckGameRendererType(GameTypeCallBack callback);


    static native boolean native_getFPSMonitorData(FloatBuffer fpsArr);

    static native void native_setEnableFPSMonitor(boolean enable);

    public static native boolean nativeCheckVulkanLib();

    private static native boolean nativeEglSwapBuffers(EGLDisplay dpy, EGLSurface surface);

    public static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        return nativeEglSwapBuffers(dpy, surface);
    }

    /**
     * Does nothing unless the last start returned 0.
     */
    static void stop(int pointType) {
        if (sStartCaptureResult == 0) {
            stopVideoRecord();
            sStartCaptureResult = -1;
        }
    }

    /**
     * The stop metric is flushed after the native call returns.
     */
    private static void stopVideoRecord() {
        nativeStop();
        MonitorConstants.metricEvent("ulien_native_stop").flush();
    }

    /**
     * check game type, which is supported or not
     */
    static void checkGameSupported(SupportCaptureCallBack callBack) {

        callBack = (SupportCaptureCallBack) ZeusTransformUtils.wrapperContextForParams(callBack,
                SupportCaptureCallBack.class, "jaldalix.plugin.screenrecord");

        // Before a successful init the callback is never invoked; the caller only gets a log line.
        if (!inited) {
            UlienLog.e(TAG, "sdk not init, or init failed!");
            return;
        }

        // 0 means video capture is supported; any other native value is reported as false.
        int result = native_supportVideoCapture();

        MonitorConstants.metricEvent("ulien_check_game_supported")
                .putCategory("video", result)
                .flush();

        // With a null callback the metric above is still sent, but no callback event.
        if (callBack != null) {

            MonitorConstants.callbackEvent("checkGameSupportedResult")
                    .put("video", result == 0)
                    .flush();
            callBack.onResult(result == 0);
        }
    }

    /**
     * Same native query as checkGameSupported, but without the init check, metrics or callback.
     */
    static int checkVideoCaptureStatus() {
        return native_supportVideoCapture();
    }

    private static native int native_supportVideoCapture();

    /**
     * 引擎提供判断是何种引擎, renderer 分配
     *
     * @param gameTypeCode     game engine type value
     * @param rendererTypeCode renderer type value
     */
    static void nativeGameTypeCallBack(Object responderCallBack, int gameTypeCode, int rendererTypeCode) {
        // The callback arrives as a plain Object, so it is cast through
        // ZeusTransformUtils.preCheckCast first.
        responderCallBack = ZeusTransformUtils.preCheckCast(responderCallBack, GameTypeCallBack.class,
                "jaldalix.plugin.screenrecord");
        final GameTypeCallBack callBack = (GameTypeCallBack) responderCallBack;

        // Compares the code with each engine value in turn; a code matching none of them becomes
        // NONE.
        final GameEngineType gameEngineType = gameTypeCode == GameEngineType.UNITY.value ? GameEngineType.UNITY
                : gameTypeCode == GameEngineType.COCOS2DX.value ? GameEngineType.COCOS2DX
                : gameTypeCode == GameEngineType.COCOS2DCPP.value ? GameEngineType.COCOS2DCPP
                : gameTypeCode == GameEngineType.COCOS2DJS.value ? GameEngineType.COCOS2DJS
                : gameTypeCode == GameEngineType.UE4.value ? GameEngineType.UE4
                : gameTypeCode == GameEngineType.GDX.value ? GameEngineType.GDX
                : gameTypeCode == GameEngineType.LAYAAIR.value ? GameEngineType.LAYAAIR
                : gameTypeCode == GameEngineType.ANDROID_RUNTIME.value ? GameEngineType.ANDROID_RUNTIME
                : gameTypeCode == GameEngineType.COCOS2DLUA.value ? GameEngineType.COCOS2DLUA
                : gameTypeCode == GameEngineType.GODAT.value ? GameEngineType.GODAT
                : gameTypeCode == GameEngineType.OTHER.value ? GameEngineType.OTHER : GameEngineType.NONE;

        // Only GLES and VULKAN are recognised; any other code becomes NONE.
        final RendererType rendererType = rendererTypeCode == RendererType.GLES.value ? RendererType.GLES
                : rendererTypeCode == RendererType.VULKAN.value ? RendererType.VULKAN : RendererType.NONE;

        MonitorConstants.callbackEvent("onGameTypeResult")
                .put("game_engine", gameEngineType.name)
                .put("game_renderer", rendererType.name)
                .flush();

        if (callBack != null) {
            // 回调参数不做严控;
            callBack.onGameTypeResult(gameEngineType, rendererType);
        }
    }

    static native boolean native_screenShot(String tempPath, ScreenShotCallback callback);

    /**
     * native截图接口;
     *
     * @param path         调用方指定存储路径, 文件夹需自行管理及创建;
     * @param screenShotCB 回调无参数校验;
     */

    static boolean screenShot(String path, ScreenShotCallback screenShotCB) {
        screenShotCB = (ScreenShotCallback) ZeusTransformUtils.wrapperContextForParams(screenShotCB,
                ScreenShotCallback.class, "jaldalix.plugin.screenrecord");

        // A null or empty path returns false before any metric or native call.
        if (path == null || path.length() == 0) {
            return false;
        }
        // Stage 0 marks the request; screenShotCallback later reports stage 1 with the outcome.
        MonitorConstants.metricEvent("ulien_screen_shot").putCategory("stage", 0).putExtra("path", path).flush();

        return native_screenShot(path, screenShotCB);
    }

    /**
     * Builds an ARGB_8888 bitmap from the native pixel buffer, writes it as a PNG to path, reports
     * the result and file size, then calls back. If the callback object is not a
     * ScreenShotCallback it returns at once, with no metric and no callback.
     */
    static void screenShotCallback(boolean isSuccess, int effectiveDataWidth, int effectiveDataHeight, final int size, ByteBuffer buf, String path, Object screenShotCallback) {
        if (!ZeusTransformUtils.instanceOf(screenShotCallback, ScreenShotCallback.class)) {
            return;
        }
        final ScreenShotCallback screenShotCB = (ScreenShotCallback) ZeusTransformUtils.preCheckCast(screenShotCallback,
                ScreenShotCallback.class, "jaldalix.plugin.screenrecord");

        Bitmap bitmap = null;

        // A native failure, null buffer or zero size skips decoding, and the callback receives
        // false.
        if (isSuccess && buf != null && size > 0) {
            try {
                bitmap = Bitmap.createBitmap(effectiveDataWidth, effectiveDataHeight, Bitmap.Config.ARGB_8888);
                // copyPixelsFromBuffer throws when the buffer holds fewer than width*height*4
                // bytes; the catch turns that into a failed result.
                bitmap.copyPixelsFromBuffer(buf);
            } catch (Exception e) {
                UlienLog.e(TAG, e.getMessage(), e);
                isSuccess = false;
            }

            // The PNG is written only when a non-empty path was supplied.
            if (isSuccess && bitmap != null && path != null && path.length() > 0) {
                try (FileOutputStream out = new FileOutputStream(path)) {
                    isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // The bitmap is recycled after encoding because only the file is passed on.
                    bitmap.recycle();
                } catch (Exception e) {
                    UlienLog.e(TAG, e.getMessage(), e);
                    isSuccess = false;
                }
            }
        }

        // Size is read back from disk after writing; a failed shot reports 0.
        long fileSize = isSuccess ? new File(path).length() : 0;

        MonitorConstants.metricEvent("ulien_screen_shot").putCategory("stage", 1).putCategory("result", isSuccess ? 0 : -1).putMetric("file_size", fileSize).putExtra("path", path).flush();

        screenShotCB.onResult(isSuccess, effectiveDataWidth, effectiveDataHeight, path);
    }

    /**
     * Packs width into the high 32 bits and height into the low 32 bits, e.g. 1280x720 gives
     * (1280L << 32) | 720. Without a GameCapture instance the size comes from Quality.High's ideal
     * size.
     */
    static long captureSizeConvert(int width, int height) {
        GameCapture instance = GameCapture.inst();
        if (instance != null) {
            return instance.computeCaptureSize(width, height);
        }
        Point size = Quality.High.getIdealSize(width, height);
        return (long) size.x << 32 | size.y;
    }

    /**
     * Ignored when no GameCapture instance exists or the renderer is NONE; any value other than
     * GLES is treated as VULKAN.
     */
    static void onFrameTextureUpdate(final int renderer_type, final boolean rotate, final boolean flip,
                                     final int width, final int height, final int cut_width, final int cut_height) {
        GameCapture captureInstance = GameCapture.inst();
        if (captureInstance != null) {
            if (renderer_type == RendererType.NONE.value) {
                return;
            }
            captureInstance.configureCapture((renderer_type == RendererType.GLES.value) ? RendererType.GLES : RendererType.VULKAN,
                    rotate, flip, width, height, cut_width, cut_height);
        }
    }

    /**
     * Same routing as onFrameTextureUpdate, also passing the pixel buffer on to GameCapture.
     */
    static void onFrameBufferUpdate(final int renderer_type, final boolean rotate, final boolean flip,
                                    final int width, final int height, final int cut_width, final int cut_height, ByteBuffer buffer) {
        GameCapture captureInstance = GameCapture.inst();
        if (captureInstance != null) {
            if (renderer_type == RendererType.NONE.value) {
                return;
            }
            captureInstance.configureCaptureWithBuffer((renderer_type == RendererType.GLES.value) ? RendererType.GLES : RendererType.VULKAN,
                    rotate, flip, width, height, cut_width, cut_height, buffer);
        }
    }

    /**
     * vulkan frame filter;
     *
     * @param rendererType used renderer type
     * @return true if expear frame, SDK should deal with, or false we pass this frame directly.
     */
    static boolean frameFilter(final int rendererType) {
        // Non-Vulkan frames are always accepted; Vulkan frames depend on
        // VulkanRendererCapture.checkFrameReceive.
        if (rendererType == RendererType.VULKAN.value) {
            return VulkanRendererCapture.checkFrameReceive();
        } else {
            return true;
        }
    }

    /**
     * Native errors are only recorded as a metric; unlike a failed start, no error event is
     * posted.
     */
    static void onErrorReport(final int errorCode) {
        MonitorConstants.metricEvent("ulien_native_error")
                .putCategory("code", errorCode)
                .flush();
    }

    public static native boolean dumpGlTextureToFile(int texture_id, int width, int height, String path);
}
