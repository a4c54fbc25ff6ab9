/*
 * Contract for capturing rendered frames, fed either as texture ids or as pixel buffers with
 * stride and format.
 */
package com.bytedance.ttgame.record.video.base;

import android.content.Context;

import java.nio.ByteBuffer;

public interface RendererCapture {
    /**
     * Each flag is a separate bit (1, 2, 4), so init's flags can combine them with |.
     */
    int FLAG_SRGB_COLOR_SPACE = 1;
    int FLAG_GRAPHICS_VK = 2;
    int FLAG_GAME_RENDER_THREAD = 4;

    boolean init(Context context, int width, int height, int rendererType, int flags);

    boolean isInitialized();

    void releaseImmediately();

    void onFrameTextureUpdate(int width, int height, int type, int textureId);

    void onFrameBufferUpdate(int width, int height, int stride, int formatType, ByteBuffer buffer);

    void requestStop();

    boolean checkThread(long nativeThreadId);
}
