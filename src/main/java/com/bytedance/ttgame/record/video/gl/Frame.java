/*
 * Marker type for frames handed to drawFrame and the GL handler; it declares no members.
 */
package com.bytedance.ttgame.record.video.gl;

public interface Frame {

}
