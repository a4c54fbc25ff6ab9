/*
 * Holds the settings for one recording session, built through the nested Builder. Callers set
 * mode, output path, capture quality, frame rate, source id and listener, then call build(), which
 * hands the builder to the package-private constructor. The constructor copies the builder's
 * values and turns quality and frame rate into a CaptureConfig, so those two are read back only
 * through that object. Builder defaults give a video-first, high-quality, 30 fps recording with
 * source id 0 and no listener. Several methods first ask PatchProxy for a result and return it
 * when one is given, running their own body only when PatchProxy returns null.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.record.video.CaptureConfig;
import com.bytedance.ttgame.record.video.DefaultCaptureConfigImpl;
import com.bytedance.ttgame.record.video.VFrameRate;
import com.bytedance.ttgame.record.video.codec.Quality;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

public class RecordConfig {
    public static ChangeQuickRedirect changeQuickRedirect;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_FINISHED = 3;
    /**
     * Package-private, so other classes in this package, such as RecordOutcome, read these fields
     * directly rather than through getters.
     */
    RecordMode recordMode;
    String outputPath;
    CaptureConfig captureConfig;
    int sourceId;
    RecordListener callback;

    /**
     * The builder is only read, not kept, so changing the builder afterwards does not affect a
     * config that was already built.
     */
    RecordConfig(Builder builder) {
        this.outputPath = builder.outputPath;
        this.recordMode = builder.recordMode;
        // Quality and frame rate are not stored as fields of their own; they exist only inside
        // this CaptureConfig.
        this.captureConfig = new DefaultCaptureConfigImpl.Builder()
                .setCaptureQuality(builder.captureQuality)
                .setCaptureVideoFPS(builder.captureFps)
                .build();
        this.sourceId = builder.sourceId;
        this.callback = builder.callback;
    }

    public RecordMode getRecordMode() {
        return this.recordMode;
    }

    public int getSourceId() {
        return this.sourceId;
    }

    /**
     * Returns the enum constant's name, or an empty string when the mode is null, for example
     * after setRecordMode(null).
     */
    public String getRecordModeName() {
        PatchProxyResult proxy = PatchProxy.proxy(
                new Object[0], this, changeQuickRedirect, false, "bb789c4e5d95ff59e725dbc91158ea86");
        if (proxy != null) {
            return (String) proxy.result;
        }
        return this.recordMode != null ? recordMode.name() : "";
    }

    /**
     * Returns the quality's toString text, or an empty string when either captureConfig or its
     * quality is null.
     */
    public String getCaptureQualityName() {
        PatchProxyResult proxy = PatchProxy.proxy(
                new Object[0], this, changeQuickRedirect, false, "988e11c2997efa6545691493c3f02a1a");
        if (proxy != null) {
            return (String) proxy.result;
        }
        return this.captureConfig != null && this.captureConfig.captureQuality() != null ?
                this.captureConfig.captureQuality().toString() : "";
    }

    /**
     * Each setter returns the builder itself so calls can be chained, and any field left unset
     * keeps the default shown below.
     */
    public static class Builder {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * Has no default and stays null unless setOutputPath is called.
         */
        String outputPath;
        RecordMode recordMode = RecordMode.VIDEO_FIRST;
        Quality captureQuality = Quality.High;
        VFrameRate captureFps = VFrameRate.FPS_30;
        int sourceId = 0;
        RecordListener callback = null;

        public Builder setRecordMode(RecordMode recordMode) {
            this.recordMode = recordMode;
            return this;
        }

        public Builder setOutputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public Builder setCaptureQuality(Quality quality) {
            this.captureQuality = quality;
            return this;
        }

        public Builder setCaptureFps(VFrameRate fps) {
            this.captureFps = fps;
            return this;
        }

        public Builder setSourceId(int sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        /**
         * Unlike the other setters, this one stores the value returned by
         * ZeusTransformUtils.wrapperContextForParams for the plugin name, not the argument itself.
         */
        public Builder setCallback(RecordListener callback) {
            PatchProxyResult proxy = PatchProxy.proxy(
                    new Object[]{callback}, this, changeQuickRedirect, false, "da416efdfc3d3295ec4a3274dd132588");
            if (proxy != null) {
                return (Builder) proxy.result;
            }
            this.callback = (RecordListener) ZeusTransformUtils.wrapperContextForParams(callback, RecordListener.class, "jaldalix.plugin.screenrecord");
            return this;
        }

        /**
         * Each call creates a new RecordConfig from the builder's current values, so one builder
         * can produce several configs.
         */
        public RecordConfig build() {
            PatchProxyResult proxy = PatchProxy.proxy(
                    new Object[0], this, changeQuickRedirect, false, "4d1e44c7506727a5861f50d02895851e");
            if (proxy != null) {
                return (RecordConfig) proxy.result;
            }
            return new RecordConfig(this);
        }
    }
}
