/*
 * Receives the outcome of one screenshot: a success flag, width, height and file path.
 */
package com.bytedance.ttgame.record.video;

/**
 * 录屏截图回调接口
 *
 */
public interface ScreenShotCallback {
    void onResult(boolean result, int width, int height, String path);
}
