/*
 * Supplies capture quality and frame rate to the recorder, plus a JSON form of these settings.
 */
package com.bytedance.ttgame.record.video;

import com.bytedance.ttgame.record.video.codec.Quality;

import org.json.JSONObject;

public interface CaptureConfig {
    /**
     * 屏幕录制分辨率配置
     *
     * @return 返回手机端录制屏幕的清晰度
     */
    Quality captureQuality();

    /**
     * 屏幕录制帧率配置
     *
     * @return 返回手机端录制屏幕的帧率
     */
    VFrameRate captureVideoFPS();

    JSONObject toJSONObject();
}
