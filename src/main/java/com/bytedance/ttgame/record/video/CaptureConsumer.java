package com.bytedance.ttgame.record.video;

import android.opengl.EGLContext;

/**
 * Session callbacks that deliver captured frames as OpenGL texture ids with timestamps.
 */
public interface CaptureConsumer {

    /**
     * @param contextGLES 外部OpenGL 上下文环境
     * @param texture_id  OpenGL TextureID
     * @param capture_ts  原始时间戳
     */
    void onCaptureStart(EGLContext contextGLES, int texture_id, int width, int height, int capture_ts, int video_pts);

    /**
     * 录制接收回调
     *
     * @param capture_ts 时间戳
     */
    void onCaptureRecv(int texture_id, int capture_ts, int width, int height);

    /**
     * 录制停止回调
     */
    void onCaptureStop();
}
