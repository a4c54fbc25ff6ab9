/*
 * Event raised during capture, carrying a code, a description from code2desc and a System.nanoTime
 * timestamp taken when the event is built.
 */
package com.bytedance.ttgame.record.video.base;

import com.bytedance.ttgame.record.video.UlienEvent;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

public class UlienCaptureEvent extends UlienEvent {

    // 0 ~ 99 采集相关
    public static final int EVENT_START_CAPTURING = 0;
    public static final int EVENT_STOP_CAPTURING = 1;
    public static final int EVENT_VIDEO_STATIST = 9;
    public static final int EVENT_START_CAPTURED_SUCCESS = 11;

    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * eventTimeNs comes from System.nanoTime, so it can only be compared with other nanoTime
     * values in this process, not with wall-clock time.
     */
    public UlienCaptureEvent(int code, String describe) {
        super(code);
        this.describe = describe;
        this.eventTimeNs = System.nanoTime();
    }

    /**
     * Always takes the text from code2desc, so an unknown code gives an event whose describe is
     * empty.
     */
    public static UlienCaptureEvent create(int code) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(code)}, null, changeQuickRedirect, true, "a81038ba3d4ae8fa175f5bbe60d30e10");
        if (result != null) {
            return (UlienCaptureEvent) result.result;
        }
        return new UlienCaptureEvent(code, code2desc(code));
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "d063a8ed12734260ff6dd69601c7b54a");
        if (result != null) {
            return (String) result.result;
        }
        return "UlienCaptureEvent{" +
                "code=" + code +
                ", describe='" + describe + '\'' +
                ", data='" + data + '\'' +
                ", eventTimeNs='" + eventTimeNs + '\'' +
                '}';
    }

    /**
     * Unlike the error classes, unknown codes give an empty string here rather than a fallback,
     * and this lookup has no patch hook.
     */
    public static String code2desc(int code) {
        switch (code) {
            case EVENT_START_CAPTURING:
                return "开始捕获画面";
            case EVENT_STOP_CAPTURING:
                return "停止捕获画面";
            case EVENT_START_CAPTURED_SUCCESS:
                return "调用startCapture成功";
            case EVENT_VIDEO_STATIST:
                return "VIDEO STATIST";
            default:
                return "";
        }
    }

    /**
     * Never set in this class, so toString prints null until a caller assigns it.
     */
    public String data;
    public String describe;
    public long eventTimeNs;
}
