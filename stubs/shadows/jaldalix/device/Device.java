// Stand-in for what the recording device has built in: an AAC encoder that takes the audio hook's
// largest buffer, and free storage on its data partition. The host calls install when it starts.
package jaldalix.device;

import android.media.MediaFormat;
import android.os.Environment;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

public final class Device {
    public static final int FREE_STORAGE_MB = 8 * 1024;

    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(409600, 409600, (in, out) -> out.put(in)));
        setFreeStorageMb(FREE_STORAGE_MB);
    }

    public static void setFreeStorageMb(int freeMb) {
        int blocksPerMb = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 64 * 1024 * blocksPerMb,
                freeMb * blocksPerMb, freeMb * blocksPerMb);
    }
}
