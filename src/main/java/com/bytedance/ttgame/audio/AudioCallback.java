package com.bytedance.ttgame.audio;

/**
 * Deprecated receiver for audio chunks with their track and format fields. AudioHook accepts it
 * alongside EncoderListener.
 */
@Deprecated
public interface AudioCallback {
    void onHandleData(long trackId, long userId, int sampleRate,
                      int channel, int bytesPerSample, int sampleCounts, int audioFormat,
                      byte data[]);
}
