/*
 * Builds a capture configuration from a supplied one, keeping its quality and, by default, its
 * frame rate. If a positive frame rate and a positive frame interval were saved earlier through
 * SPUtils, the frame rate is replaced by a customised one. That replacement takes only the capture
 * FPS and interval from the saved pair; upAmplitude and expectGameFps come from the supplied
 * config's frame rate. toJSONObject exposes the result as the quality name plus a nested
 * frame-rate object.
 */
package com.bytedance.ttgame.record.video;

import android.content.Context;

import com.bytedance.ttgame.record.video.codec.Quality;
import com.bytedance.ttgame.record.video.utils.SPUtils;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReuseCaptureConfigImpl implements CaptureConfig {
    public static ChangeQuickRedirect changeQuickRedirect;

    private Quality quality;
    private VFrameRate frameRate;

    private ReuseCaptureConfigImpl() {
        this.quality = Quality.High;
        this.frameRate = VFrameRate.FPS_30;
    }

    public ReuseCaptureConfigImpl(Context context, CaptureConfig config) {
        Context mContext = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        CaptureConfig mConfig = (CaptureConfig) ZeusTransformUtils.wrapperContextForParams(config, CaptureConfig.class, "jaldalix.plugin.screenrecord");

        this.quality = Quality.High;
        this.frameRate = VFrameRate.FPS_30;


        this.quality = mConfig.captureQuality();
        this.frameRate = mConfig.captureVideoFPS();

        int lastFrameRate = SPUtils.getLastFrameRate(mContext);
        float lastFrameInterval = SPUtils.getLastFrameInterval(mContext);
        // Both saved values must be positive. For example, 45 and 22.2 give expectCaptureFPS 45
        // with interval 22.2, while a zero in either keeps the supplied frame rate.
        if (lastFrameRate > 0 && lastFrameInterval > 0.0f) {
            this.frameRate = VFrameRate.customize(lastFrameRate, frameRate.upAmplitude, frameRate.expectGameFps, lastFrameInterval);
        }
    }

    @Override
    public Quality captureQuality() {
        return quality;
    }

    @Override
    public VFrameRate captureVideoFPS() {
        return frameRate;
    }

    @Override
    public JSONObject toJSONObject() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "9d3838f6f5269882caf0aeefbf6f1f66");
        if (result != null) {
            return (JSONObject) result.result;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("quality", quality.toString());
            object.put("v_fps", frameRate.toJSONObject());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return object;
    }
}
