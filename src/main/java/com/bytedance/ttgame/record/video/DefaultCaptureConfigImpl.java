/*
 * Holds a capture quality and frame rate, defaulting to High and 30 fps, built either by copying
 * any CaptureConfig or through Builder. Builder edits one working instance and build() returns a
 * copy of it, so later Builder calls don't change configs already built. The VFrameRate object
 * itself is shared, not copied.
 */
package com.bytedance.ttgame.record.video;

import com.bytedance.ttgame.record.video.codec.Quality;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultCaptureConfigImpl implements CaptureConfig {
    private Quality quality = Quality.High;
    private VFrameRate videoFPS = VFrameRate.FPS_30;

    private DefaultCaptureConfigImpl() {
    }

    /**
     * Copies the field references, so the quality and frame-rate objects are shared with the
     * source.
     */
    private DefaultCaptureConfigImpl(DefaultCaptureConfigImpl config) {
        this.quality = config.quality;
        this.videoFPS = config.videoFPS;
    }

    /**
     * Reads both values once; later changes in the source config are not seen.
     */
    public DefaultCaptureConfigImpl(CaptureConfig config) {
        config = (CaptureConfig) ZeusTransformUtils.wrapperContextForParams(config, CaptureConfig.class,
                "jaldalix.plugin.screenrecord");
        this.quality = config.captureQuality();
        this.videoFPS = config.captureVideoFPS();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Quality is stored as its toString text and the frame rate as its own JSON object; on
            // a JSONException the trace is printed and the partly filled object is returned.
            jsonObject.put("quality", quality.toString());
            jsonObject.put("v_fps", videoFPS.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public Quality captureQuality() {
        return quality;
    }

    @Override
    public VFrameRate captureVideoFPS() {
        return videoFPS;
    }

    public static class Builder {
        DefaultCaptureConfigImpl config;

        public Builder() {
            config = new DefaultCaptureConfigImpl();
        }

        /**
         * The setters then modify the given instance directly, not a copy.
         */
        public Builder(DefaultCaptureConfigImpl inst) {
            config = inst;
        }

        public Builder setCaptureQuality(Quality quality) {
            config.quality = quality;
            return this;
        }

        public Builder setCaptureVideoFPS(VFrameRate frameRate) {
            config.videoFPS = frameRate;
            return this;
        }

        public Builder setCaptureVideoFPS(VFrameRate frameRate, int avgRenderFPS) {
            config.videoFPS = frameRate;
            // A null frame rate is stored as null and the average render FPS is dropped; otherwise
            // expectGameFps is written onto the given VFrameRate object, so every holder of that
            // same object sees the new value.
            if (null != frameRate) {
                frameRate.expectGameFps = avgRenderFPS;
            }
            return this;
        }

        public DefaultCaptureConfigImpl build() {
            return new DefaultCaptureConfigImpl(this.config);
        }
    }
}
