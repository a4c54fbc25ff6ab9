/*
 * Callback pair for a renderer: the EGL share context with the capture size and rotation, and each
 * updated texture; GLRecorder drops texture updates that come before a context.
 */
package com.bytedance.ttgame.record.video.gl;

import android.opengl.EGLContext;

public interface TextureChangeListener {

  /**
   * 纹理更新
   *
   * @param rotation 纹理顺时针旋转之后才是正方向，
   *                 旋转角为90,270的时候视频宽高需要归一化
   */
  void onTextureUpdated(int texture, int width, int height, int rotation);

  void onEglContextCreated(EGLContext eglShareContext, int width, int height, int rotation);
}
