package com.bytedance.ttgame.record.video;

import android.opengl.EGLContext;

/**
 * Session callbacks that deliver captured frames as OpenGL texture ids.
 */
public interface CaptureConsumer {

    /**
     * @param contextGLES 外部OpenGL 上下文环境
     * @param texture_id  OpenGL TextureID
     * @param rotation    纹理旋转角
     */
    void onCaptureStart(EGLContext contextGLES, int texture_id, int width, int height, int rotation, int flags);

    /**
     * 录制接收回调
     */
    void onCaptureRecv(int texture_id, int width, int height, int texture_target);

    /**
     * 录制停止回调
     */
    void onCaptureStop();
}
