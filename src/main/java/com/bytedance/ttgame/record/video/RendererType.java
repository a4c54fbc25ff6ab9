/*
 * Names the upper-layer renderer as three constants, each pairing a value from 0 to 2 with a
 * display name, plus a mutable point field starting at 0.
 */
package com.bytedance.ttgame.record.video;

import com.meituan.robust.ChangeQuickRedirect;

/**
 * 该枚举类表示上层渲染器类型
 *
 */
public enum RendererType {
    NONE(0, "GRAP_NULL"),
    GLES(1, "OpenGLES"),
    VULKAN(2, "Vulkan");
    public static ChangeQuickRedirect changeQuickRedirect;
    public final int value;
    public final String name;
    public int point = 0;
    RendererType(int value, String name) {
        this.value = value;
        this.name = name;
    }
}
