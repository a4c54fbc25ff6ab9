package jaldalix.optional.screenrecord;

import java.nio.ByteBuffer;

/**
 * This receives encoded frames and errors. onError reports a category together with the error
 * code.
 */
public interface EncoderListener {

    /**
     * New encoded data is coming.
     *
     * @param byteBuffer encoded frame.
     */
    void onEncodedData(long encodedBytes, long timestampUs, int trackIndex, int size, int offset, int flags, int outType, ByteBuffer byteBuffer);

    /**
     * An error happens.
     *
     * @param errorCode error code.
     * @param msg error message.
     */
    void onError(int category, int errorCode, String msg);
}
