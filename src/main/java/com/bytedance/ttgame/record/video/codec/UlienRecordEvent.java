/*
 * Defines the recording event codes: video encoding start and end, first encoded frame, game state
 * change and capture result, plus deprecated audio codes. Each instance carries one event's code,
 * description, optional data string and creation time. The static create factory pairs a code with
 * its text from code2desc and goes through the two-argument constructor, which stamps the time.
 */
package com.bytedance.ttgame.record.video.codec;

import com.bytedance.ttgame.record.video.UlienEvent;

public class UlienRecordEvent extends UlienEvent {

  // 1.编码事件
  // 视频编码开始
  public static final int EVENT_START_ENCODING_VIDEO = 2;
  // 视频编码结束
  public static final int EVENT_ENCODING_VIDEO_END = 4;
  // 视频第一帧已经编码
  public static final int EVENT_ENCODING_FIRST_FRAME = 5;
  // 音频编码开始
  @Deprecated
  public static final int EVENT_START_ENCODING_AUDIO = 6;
  // 音频编码结束
  @Deprecated
  public static final int EVENT_ENCODING_AUDIO_END = 8;

  // 录制期间游戏生命周期变化，前台，后台等
  public static final int EVENT_GAME_STATE_CHANGED = 10;

  // 录制结果
  public static final int EVENT_CAPTURED_RESULT = 200;

  public String describe;
  public String data;
  /**
   * Set from System.nanoTime only by the two-argument constructor, so it can be compared only with
   * other nanoTime readings in this process.
   */
  public long eventTimeNs;

  public UlienRecordEvent(int code, String describe) {
    super(code);
    this.describe = describe;
    eventTimeNs = System.nanoTime();
  }

  /**
   * Leaves describe and data null and eventTimeNs at zero.
   */
  public UlienRecordEvent(int code) {
    super(code);
  }

  public static UlienRecordEvent create(int code) {
    return new UlienRecordEvent(code, code2desc(code));
  }

  @Override
  public String toString() {
    return "RecordEvent{" +
        "code=" + code +
        ", describe='" + describe + '\'' +
        ", data='" + data + '\'' +
        ", eventTimeNs='" + eventTimeNs + '\'' +
        '}';
  }

  /**
   * Unlisted codes map to the empty string; the deprecated audio codes still get text.
   */
  public static String code2desc(int code) {
    String describe = "";
    switch (code) {
      case EVENT_ENCODING_AUDIO_END:
        describe = "音频编码完成";
        break;
      case EVENT_ENCODING_VIDEO_END:
        describe = "视频编码完成";
        break;
      case EVENT_ENCODING_FIRST_FRAME:
        describe = "视频第一帧";
        break;
      case EVENT_START_ENCODING_VIDEO:
        describe = "开始视频编码";
        break;
      case EVENT_START_ENCODING_AUDIO:
        describe = "开始音频编码";
        break;
      case EVENT_CAPTURED_RESULT:
        describe = "录制结果";
        break;
      case EVENT_GAME_STATE_CHANGED:
        describe = "GAME BLOCKED OR RESUMED";
        break;
    }
    return describe;
  }
}
