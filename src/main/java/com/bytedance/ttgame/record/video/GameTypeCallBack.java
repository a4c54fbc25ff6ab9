package com.bytedance.ttgame.record.video;

/**
 * 游戏引擎及渲染类型回调接口; native code calls it by this name.
 */
public interface GameTypeCallBack {
    /**
     * @param gameEngineType the game engine the native hook found
     * @param rendererType   the renderer that engine draws with
     */
    void onGameTypeResult(GameEngineType gameEngineType, RendererType rendererType);
}
