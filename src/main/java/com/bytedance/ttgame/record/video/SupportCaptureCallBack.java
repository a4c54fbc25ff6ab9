package com.bytedance.ttgame.record.video;

/**
 * 是否支持录屏功能回调接口
 *
 */
public interface SupportCaptureCallBack {
    /**
     * 是否支持录屏回调
     *
     * @param isSupport true 表示支持，false 表示不支持
     */
    void onResult(boolean isSupport);
}
