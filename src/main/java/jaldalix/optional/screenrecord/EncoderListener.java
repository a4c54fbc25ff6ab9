package jaldalix.optional.screenrecord;

import java.nio.ByteBuffer;

/**
 * This receives the hook's PCM frames and errors. onError reports a category together with the error
 * code.
 */
public interface EncoderListener {

    /**
     * New PCM data is coming.
     *
     * @param data PCM frame.
     */
    void onEncodedData(long trackId, long userId, int sampleRate, int channelCount, int bytesPerSample, int sampleCount, int audioFormat, ByteBuffer data);

    /**
     * An error happens.
     *
     * @param errorCode error code.
     * @param msg error message.
     */
    void onError(int category, int errorCode, String msg);
}
