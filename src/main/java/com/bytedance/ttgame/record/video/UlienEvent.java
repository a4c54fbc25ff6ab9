/*
 * Base type for capture events, carrying only an immutable integer code.
 */
package com.bytedance.ttgame.record.video;

/**
 * 录屏事件实体基类
 *
 */
public abstract class UlienEvent {

    public final int code;

    public UlienEvent(int code){
        this.code = code;
    }
}
