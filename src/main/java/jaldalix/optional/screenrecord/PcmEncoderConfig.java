/*
 * PCM-specific config; its constructor takes sample rate before bit depth and passes them to the
 * parent in the opposite order.
 */
package jaldalix.optional.screenrecord;

public class PcmEncoderConfig extends AudioEncoderConfig {
    public PcmEncoderConfig(SampleFormat sampleFormat, int sampleRate, int channelCount, int bitsPerSample,
            String outputPath) {
        super(sampleFormat, bitsPerSample, sampleRate, channelCount, outputPath);
    }
}
