package com.bytedance.ttgame.audio;

/**
 * Deprecated receiver for audio chunks with timing and format fields. AudioHook accepts it
 * alongside AudioDataCallback.
 */
@Deprecated
public interface AudioCallback {
    void onHandleData(long currTime, long totalTime, int sampleRate,
                      int channel, int bytesPerSample, int direction, int audioFormat,
                      byte data[]);
}
