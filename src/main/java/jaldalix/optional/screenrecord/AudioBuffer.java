package jaldalix.optional.screenrecord;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.nio.ByteBuffer;

/**
 * Represents a piece of PCM raw audio data.
 *
 */
public class AudioBuffer {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String TAG = "AudioBuffer";
    /**
     * PCM audio data, the size of the byte array may be greater than written data.
     * Please use {@link #useSize} to determine real size of written data.
     */
    public byte[] data;
    /**
     * Valid size of PCM data bytes.
     */
    public int useSize;
    /**
     * Presentation time of PCM data with microseconds.
     */
    public long presentationTimeUs;

    /**
     * Just an audio buffer with empty data. Passed to {@link AudioEncoder#encodeFrame(AudioBuffer)} to signal
     * the end of the stream. It is never put back into the pool.
     */
    public static final AudioBuffer EMPTY = new AudioBuffer();

    /**
     * Statistics for logAndResetStats. Every obtain call counts as a request. A hit counts only
     * when a pooled array was large enough to reuse.
     */
    private static long requestCount;
    private static long hitCount;
    private static final ModelPool<AudioBuffer> pool = new ModelPool<AudioBuffer>();

    public AudioBuffer() {
    }

    public AudioBuffer(byte[] data, int useSize, long presentationTimeUs) {
        this.data = data;
        this.useSize = useSize;
        this.presentationTimeUs = presentationTimeUs;
    }

    /**
     * Obtain an audio buffer from pool with data and other parameters.
     * @return audio buffer
     */
    public static AudioBuffer obtain(byte[] data, int useSize, long presentationTimeUs) {
        // When PatchProxy returns a non-null result, that result is returned as is and the pooled
        // path below never runs.
        PatchProxyResult result = PatchProxy.proxy(new Object[]{data, new Integer(useSize), new Long(presentationTimeUs)},
                null, changeQuickRedirect, true, "796117f5592794299f95eaa1607b494c");
        if (result != null) {
            return (AudioBuffer) result.result;
        }
        requestCount++;
        // Clamping to the source length keeps arraycopy inside data. For example, data.length 4096
        // with useSize 8192 copies 4096 bytes. A negative useSize makes the copy or allocation
        // throw.
        final int realSize = Math.min(data.length, useSize);
        // The pool may hand back null, and then a fresh buffer without an array is built.
        AudioBuffer buffer = (AudioBuffer) ZeusTransformUtils.preCheckCast(pool.obtain(false), AudioBuffer.class, "jaldalix.plugin.screenrecord");
        if (buffer == null) {
            buffer = new AudioBuffer(null, 0, 0L);
        }
        // A reused array can be longer than realSize, so useSize marks the valid prefix and later
        // bytes are stale.
        if (buffer.data != null && buffer.data.length >= realSize) {
            hitCount++;
            System.arraycopy(data, 0, buffer.data, 0, realSize);
            buffer.useSize = realSize;
            buffer.presentationTimeUs = presentationTimeUs;
        } else if (buffer.data == null) {
            buffer.data = new byte[realSize];
            System.arraycopy(data, 0, buffer.data, 0, realSize);
            buffer.useSize = realSize;
            buffer.presentationTimeUs = presentationTimeUs;
        } else {
            // The too-small buffer goes back to the pool unchanged, and this call allocates an
            // exact-size array that does not count as a hit.
            pool.recycle(buffer);
            buffer = new AudioBuffer(new byte[realSize], realSize, presentationTimeUs);
            System.arraycopy(data, 0, buffer.data, 0, realSize);
        }
        return buffer;
    }

    /**
     * Obtain an audio buffer from pool with data and other parameters.
     * The bytes are read from the buffer, which advances its position.
     * @return audio buffer
     */
    public static AudioBuffer obtain(ByteBuffer data, int useSize, long presentationTimeUs) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{data, new Integer(useSize), new Long(presentationTimeUs)},
                null, changeQuickRedirect, true, "37c5f92b493383a9c4e12ae89113a3b2");
        if (result != null) {
            return (AudioBuffer) result.result;
        }
        requestCount++;
        AudioBuffer buffer = (AudioBuffer) ZeusTransformUtils.preCheckCast(pool.obtain(false), AudioBuffer.class, "jaldalix.plugin.screenrecord");
        if (buffer == null) {
            buffer = new AudioBuffer(null, 0, 0L);
        }
        // never read more bytes than the source buffer has remaining
        if (useSize > data.remaining()) {
            useSize = data.remaining();
        }
        if (buffer.data != null && buffer.data.length >= useSize) {
            hitCount++;
            // This reads exactly useSize bytes and moves the source position forward by that
            // amount. It cannot underflow because useSize was clamped to remaining().
            data.get(buffer.data, 0, useSize);
            buffer.useSize = useSize;
            buffer.presentationTimeUs = presentationTimeUs;
        } else if (buffer.data == null) {
            buffer.data = new byte[useSize];
            data.get(buffer.data, 0, useSize);
            buffer.useSize = useSize;
            buffer.presentationTimeUs = presentationTimeUs;
        } else {
            pool.recycle(buffer);
            buffer = new AudioBuffer(new byte[useSize], useSize, presentationTimeUs);
            data.get(buffer.data, 0, useSize);
        }

        return buffer;
    }

    /**
     * Recycle the given audio buffer for further {@link #obtain(byte[], int, long)}.
     */
    public static void recycle(AudioBuffer buffer) {
        if (PatchProxy.proxy(new Object[]{buffer}, null, changeQuickRedirect, true, "603a511ca006aed5537d01d83d9c8f55") != null) {
            return;
        }
        // EMPTY is a shared end-of-stream marker. If it were pooled, a later obtain could
        // overwrite it.
        if (buffer != EMPTY) {
            pool.recycle(buffer);
        }
    }

    /**
     * Logs the pool hit statistics and resets the counters.
     */
    public static void logAndResetStats() {
        if (PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, "24b5a1f95c06b34cd476b8c567ba93dc") != null) {
            return;
        }
        // The zero check avoids dividing by zero. For example, 10 requests with 7 hits logs a
        // ratio of 0.7.
        Logger.d(TAG, "try: " + requestCount + ", hit: " + hitCount + ", hit ratio:" + (requestCount == 0 ? 0 : hitCount * 1f / requestCount));
        requestCount = 0;
        hitCount = 0;
    }

    /**
     * Statistics are logged and reset before the pool is released, so the numbers cover the
     * session that is ending.
     */
    public static void flushPool() {
        if (PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, "f707cdb67bb782e556d13abf9046a7e0") != null) {
            return;
        }
        logAndResetStats();
        pool.release();
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "122ee98b3ebd7faf312e767d212f1eab");
        if (result != null) {
            return (String) result.result;
        }
        return "AudioBuffer{" + "data length= " + (data == null ? "null" : data.length) + ", useSize= " + useSize + ", presentationTimeUs=" + presentationTimeUs + '}';
    }
}
