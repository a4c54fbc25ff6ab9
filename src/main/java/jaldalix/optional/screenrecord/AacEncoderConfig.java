package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;

/**
 * Configuration class for AAC format.
 *
 */
public class AacEncoderConfig extends AudioEncoderConfig {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * FRAMES derives timestamps from the number of bytes encoded. CLOCK uses Clock, as
     * chosen in AacEncoder.getTimestamp.
     */
    public static final int TIME_SOURCE_FRAMES = 0;
    public static final int TIME_SOURCE_CLOCK = 1;
    private int bitRate;
    // timestamps are computed from the encoded frames unless the clock source is chosen
    private int timeSource = TIME_SOURCE_FRAMES;

    /**
     * Construct AAC from output path.
     */
    public AacEncoderConfig(SampleFormat sampleFormat, int bitRate, int sampleRate, int channelCount,
                            int bitsPerSample, String outputPath) {
        super(sampleFormat, bitsPerSample, sampleRate, channelCount, outputPath);
        // The bit rate is stored as given. AacEncoder replaces zero or negative values with 256
        // kbps.
        this.bitRate = bitRate;
    }

    /**
     * Construct AAC given the timeSource option.
     */
    public AacEncoderConfig(SampleFormat sampleFormat, int bitRate, int sampleRate, int channelCount,
                            int bitsPerSample, int timeSourceFlag, String outputPath) {
        super(sampleFormat, bitsPerSample, sampleRate, channelCount, outputPath);
        this.bitRate = bitRate;
        // Any flag other than TIME_SOURCE_FRAMES is treated as the clock source, so 5 becomes
        // TIME_SOURCE_CLOCK.
        this.timeSource = timeSourceFlag == TIME_SOURCE_FRAMES ? TIME_SOURCE_FRAMES : TIME_SOURCE_CLOCK;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getTimeSource() {
        return timeSource;
    }
}
