/*
 * Pools texture frames so that each captured texture reuses an object instead of allocating a new
 * one, and counts how many obtain calls the pool satisfied.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.record.video.gl.Frame;
import com.bytedance.ttgame.record.video.utils.UlienLog;

public class TextureFrame implements Frame {
    private static final String TAG = "TextureFrame";

    private static final ModelPool<TextureFrame> framePool = new ModelPool<>();
    private static long tryCount = 0;
    private static long hitCount = 0;

    public int textureId;
    public int textureTarget;
    public int width;
    public int height;
    public long timestampNs;
    public long extraTimestampNs;

    public static TextureFrame obtain(int textureId, int width, int height, int textureTarget, long timestampNs) {
        tryCount++;
        // A pool miss allocates a new frame. In both cases the fields set below are overwritten.
        TextureFrame tf = framePool.obtain(false);
        if (tf != null) {
            hitCount++;
        } else {
            tf = new TextureFrame();
        }

        tf.textureId = textureId;
        tf.width = width;
        tf.height = height;
        tf.textureTarget = textureTarget;
        tf.timestampNs = timestampNs;

        return tf;
    }

    public static void recycle(TextureFrame frame) {
        framePool.recycle(frame);
    }

    public static void reset() {
        // The ratio is hits over tries, so 80 hits in 100 tries logs 0.8, and zero tries logs 0
        // instead of dividing by zero. The counters then restart and the pool is released.
        UlienLog.d(TAG, "try: " + tryCount + ", hit: " + hitCount + ", hit ratio:" + (tryCount == 0 ? 0 : hitCount * 1.0f / tryCount));
        tryCount = 0;
        hitCount = 0;
        framePool.release();
    }
}
