/*
 * Error type for capture failures, each one an int code with a text. Positive codes in the 100s
 * cover capture-side checks. Negative codes cover game-side setup such as hooking and library
 * loading. create(code) fills the text from code2desc, and create(code, description) keeps the
 * caller's text. The values 102 and 104 are not defined here; UlienRecordError uses them, and it
 * shares the UlienError base.
 */
package com.bytedance.ttgame.record.video.base;

import com.bytedance.ttgame.record.video.UlienError;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

public class UlienCaptureError extends UlienError {

    // 100 ~ 199 采集相关
    public static final int ERROR_NOT_SUPPORT_RENDERER_TYPE = 100;
    public static final int ERROR_INIT_GL_CAPTURE_FAILED = 101;
    public static final int ERROR_NOT_SUPPORT_GL_VERSION = 103;
    public static final int ERROR_GL_CAPTURE_FRAME_FAILED = 105;
    public static final int ERROR_STOP_CAPTURE_FOR_LOW_FPS = 107;
    public static final int ERROR_STOP_CAPTURE_FOR_SMALL_JANK = 108;
    public static final int ERROR_STOP_CAPTURE_FOR_BIG_JANK = 109;
    /**
     * Declared last but numbered 106, between 105 and 107. code2desc matches on value, so
     * declaration order does not matter.
     */
    public static final int ERROR_WAIT_FIRST_VIDEO_FRAME_TIMEOUT = 106;

    //100以内为基于游戏的错误码
    public static final int ERROR_NOT_INIT = -100;
    public static final int ERROR_MAYBE_HOOK_FAILED = -101;
    public static final int ERROR_UNKNOWN_GAME_ENGINE_TYPE = -102;
    public static final int ERROR_UNKNOWN_GAME_RENDERER_TYPE = -103;
    public static final int ERROR_LOAD_VIDEO_LIB_FAIL = -104;
    public static final int ERROR_HOOK_LIB_INIT_FAIL = -105;
    public static final int ERROR_UNSUPPORTED_RENDERER_TYPE = -106;

    public static ChangeQuickRedirect changeQuickRedirect;

    public UlienCaptureError(int code, String description) {
        super(code, description);
    }

    public UlienCaptureError(int code) {
        super(code);
    }

    /**
     * When an installed patch gives PatchProxy a non-null result, that result replaces the method
     * body. Every patchable method here opens with this same step.
     */
    public static UlienCaptureError create(int code) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(code)}, null, changeQuickRedirect, true, "7a4b5aec14ad7291e9a0b909761959f0");
        if (result != null) {
            return (UlienCaptureError) result.result;
        }
        return new UlienCaptureError(code, code2desc(code));
    }

    public static UlienCaptureError create(int code, String description) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(code), description}, null, changeQuickRedirect, true, "a6c535cd5eef6cd26170d39c6256a305");
        if (result != null) {
            return (UlienCaptureError) result.result;
        }
        return new UlienCaptureError(code, description);
    }

    /**
     * Returns a fixed text for each known code. Any other value, including 0 or 102, gets a
     * fallback text ending with that number.
     */
    public static String code2desc(int code) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(code)}, null, changeQuickRedirect, true, "ddfd5c1bfce8b52c4db15a9fa2f7cff2");
        if (result != null) {
            return (String) result.result;
        }
        switch (code) {
            case ERROR_NOT_INIT:
                return "未初始化";
            case ERROR_MAYBE_HOOK_FAILED:
                return "初始化失败";
            case ERROR_UNKNOWN_GAME_ENGINE_TYPE:
                return "未识别游戏引擎类型, 可能初始化失败";
            case ERROR_UNKNOWN_GAME_RENDERER_TYPE:
                return "未识别图像引擎类型， 可能初始化失败";
            case ERROR_LOAD_VIDEO_LIB_FAIL:
                return "内录lib加载失败";
            case ERROR_HOOK_LIB_INIT_FAIL:
                return "hook lib初始化失败";
            // 100 and -106 share one text, so the description alone cannot tell these two codes
            // apart.
            case ERROR_NOT_SUPPORT_RENDERER_TYPE:
            case ERROR_UNSUPPORTED_RENDERER_TYPE:
                return "未支持该图像渲染引擎";
            case ERROR_INIT_GL_CAPTURE_FAILED:
                return "初始化GLESCapture失败";
            case ERROR_NOT_SUPPORT_GL_VERSION:
                return "不支持该OpenGL版本";
            case ERROR_GL_CAPTURE_FRAME_FAILED:
                return "捕获视频帧失败";
            case ERROR_STOP_CAPTURE_FOR_LOW_FPS:
                return "因为游戏帧率过低主动停止";
            case ERROR_STOP_CAPTURE_FOR_SMALL_JANK:
                return "因为游戏小卡次数增加主动停止";
            case ERROR_STOP_CAPTURE_FOR_BIG_JANK:
                return "因为游戏大卡次数增加主动停止";
            case ERROR_WAIT_FIRST_VIDEO_FRAME_TIMEOUT:
                return "等待视频首帧超时";
            default:
                return "未定义错误码:" + code;
        }
    }

    /**
     * Prints code, message and eventTimeNs, which are inherited from UlienError, on one line.
     */
    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "7e22efbc7ab1687f83dab0de946b01f1");
        if (result != null) {
            return (String) result.result;
        }
        return "UlienCaptureError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", eventTimeNs='" + eventTimeNs + '\'' +
                '}';
    }
}
