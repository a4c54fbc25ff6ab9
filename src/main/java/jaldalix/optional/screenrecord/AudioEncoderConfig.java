/*
 * Holds the mutable audio format and output path that BaseEncoder.onConfigured receives. The AAC
 * and PCM configs built in RawDataCallbackProxy are given their sample format, rate, channel count
 * and bit depth through these setters from the first audio buffer, before the encoder is
 * configured.
 */
package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

public abstract class AudioEncoderConfig {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Set from the byte width of incoming samples through SampleFormat.fromByteSize, together with
     * bitsPerSample.
     */
    private SampleFormat sampleFormat;
    /**
     * Bits per sample, written as bytes times eight, so 2-byte samples give 16.
     */
    private int bitsPerSample;
    private int sampleRate;
    private int channelCount;
    private String outputPath;

    public AudioEncoderConfig(SampleFormat sampleFormat, int bitsPerSample, int sampleRate, int channelCount, String outputPath) {
        this.sampleFormat = sampleFormat;
        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.outputPath = outputPath;
    }

    public SampleFormat getSampleFormat() {
        return sampleFormat;
    }

    public void setSampleFormat(SampleFormat sampleFormat) {
        this.sampleFormat = sampleFormat;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    @Override
    public String toString() {
        // When PatchProxy.proxy returns a result, its value is returned in place of the string
        // built below.
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "d9708bf1219fe8ed7082292bc0a6b07b");
        if (result != null) {
            return (String) result.result;
        }
        // Only sample rate, channel count and path appear here; sample format and bit depth are
        // left out of the text.
        return "AudioEncoderConfig{" +
                "sampleRate=" + sampleRate +
                ", channelCount=" + channelCount +
                ", outputPath='" + outputPath + '\'' +
                '}';
    }
}
