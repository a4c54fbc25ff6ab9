/*
 * Preview renderer whose listener hears when its preview is created, resized or destroyed.
 */
package com.bytedance.ttgame.record.video.base;

public interface PreviewRender {

    public interface Listener {
        void onPreviewCreated(PreviewRender render);

        void onPreviewChanged(PreviewRender render, int width, int height);

        void onPreviewDestroy(PreviewRender render);
    }

    void setPreviewRenderListener(Listener listener);

}
