/*
 * Contract for a GL program that gets its size and rotation up front, validates itself and then
 * draws frames.
 */
package com.bytedance.ttgame.record.video.gl;

public interface FrameRenderingProgram {
  boolean checkProgram();

  void drawFrame(Frame frame);

  void setInitSize(int srcWidth, int srcHeight);

  void setInitRotation(int rotate);

  void reportEmptyFrameTest();
}
