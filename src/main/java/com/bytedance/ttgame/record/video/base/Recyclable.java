/*
 * Contract pairing a release call with an isRecycled query for objects holding resources.
 */
package com.bytedance.ttgame.record.video.base;

public interface Recyclable {
    boolean isRecycled();

    void release();
}
