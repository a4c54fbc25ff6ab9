/*
 * Holds process-wide recording switches and thresholds as public static fields with built-in
 * defaults, and overwrites them from a JSON settings object in parseJSON. Each parsed key is
 * optional; a missing key keeps the current value, so repeated calls layer on top of earlier ones.
 * Boolean switches are read as integers, and only 1 means true. The two ignore maps are merged
 * rather than replaced, so keys from earlier payloads survive later ones.
 */
package com.bytedance.ttgame.record.video;

import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SettingsManager {
    private static final String TAG = "SettingsManager";
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Stays 0 until a settings payload sets it.
     */
    public static long customKeyFrameIntervalUs;
    public static boolean enableLinearSpaceFragmentShaderV2 = false;
    /**
     * Both maps start as null and are created by mergeJsonIntoMap on the first payload that
     * carries the matching object.
     */
    public static Map<String, String> ignoreGLErrors;
    public static Map<String, String> ignoreCodecErrors;

    public static boolean enableEmptyFrameTest = false;
    public static float emptyFrameTestZeroPixelScale = 1;
    public static long emptyFrameTestHitCount = 900;
    /**
     * 30 * 1000 ms is 30 seconds.
     */
    public static long emptyFrameTestHitDurationMs = 30 * 1000;


    public static boolean enableSuspendRecord = false;
    public static boolean skipEncoderGlClear = false;
    public static boolean enableAsyncEncoder = false;
    public static boolean enableAtomicHandler = false;
    // 视频层结构状态 回调的时间间隔
    public static long VideoStatisticsCbIntervalMs = -1;
    public static boolean reuseLastRecordFrameRate = false;
    public static long firstVideoFrameTimeOutMs = -1;

    public static void parseJSON(JSONObject json) {
        if (PatchProxy.proxy(new Object[]{json}, null, changeQuickRedirect, true, "8c3e5bc3cd330572a5de8f8804dff476")
                != null) {
            return;
        }
        // A null payload leaves every field unchanged.
        if (json == null) {
            return;
        }
        try {
            customKeyFrameIntervalUs = json.optLong("custom_key_frame_interval_us", customKeyFrameIntervalUs);
            // The fallback passes the current value as 1 or 0, so an absent key keeps the switch.
            // A number other than 1, such as 2, turns it off.
            enableLinearSpaceFragmentShaderV2 = json.optInt("enable_linearspace_shader_v2", enableLinearSpaceFragmentShaderV2 ? 1 : 0) == 1;

            // optJSONObject gives null for a missing or non-object key, which leaves the map as it
            // was.
            ignoreGLErrors = mergeJsonIntoMap(json.optJSONObject("ignore_gl_errors"), ignoreGLErrors);
            ignoreCodecErrors = mergeJsonIntoMap(json.optJSONObject("ignore_codec_errors"), ignoreCodecErrors);

            enableEmptyFrameTest = json.optInt("enable_empty_frame_test", enableEmptyFrameTest ? 1 : 0) == 1;
            emptyFrameTestZeroPixelScale = (float) json.optDouble("empty_frame_test_zero_pixel_scale", emptyFrameTestZeroPixelScale);
            emptyFrameTestHitCount = json.optLong("empty_frame_test_hit_count", emptyFrameTestHitCount);
            emptyFrameTestHitDurationMs = json.optLong("empty_frame_test_hit_duration_ms", emptyFrameTestHitDurationMs);

            enableSuspendRecord = json.optInt("enable_suspend_record", enableSuspendRecord ? 1 : 0) == 1;
            skipEncoderGlClear = json.optInt("skip_encoder_gl_clear", skipEncoderGlClear ? 1 : 0) == 1;

            enableAsyncEncoder = json.optInt("enable_async_encoder", enableAsyncEncoder ? 1 : 0) == 1;
            enableAtomicHandler = json.optInt("enable_atomic_handler", enableAtomicHandler ? 1 : 0) == 1;
            reuseLastRecordFrameRate = json.optInt("reuse_last_record_frame_rate", reuseLastRecordFrameRate ? 1 : 0) == 1;



            // The summary string is built only in debug mode.
            if (UlienLog.isDebug()){
                UlienLog.d(TAG, "customKeyFrameIntervalUs:" + customKeyFrameIntervalUs
                        + ", enableLinearSpaceFragmentShaderV2:" + enableLinearSpaceFragmentShaderV2
                        + ", ignoreGLErrors:" + mapToString(ignoreGLErrors)
                        + ", ignoreCodecErrors:" + mapToString(ignoreCodecErrors)
                        + ", enableEmptyFrameTest:" + enableEmptyFrameTest
                        + ", emptyFrameTestZeroPixelScale:" + emptyFrameTestZeroPixelScale
                        + ", emptyFrameTestHitCount:" + emptyFrameTestHitCount
                        + ", emptyFrameTestHitDurationMs:" + emptyFrameTestHitDurationMs
                        + ",enableSuspendRecord: "+ enableSuspendRecord
                        + ",skipEncoderGlClear: "+skipEncoderGlClear
                        + ",enableAsyncEncoder: "+ enableAsyncEncoder
                        + ",enableAtomicHandler: "+ enableAtomicHandler
                        + ",reuseLastRecordFrameRate: "+ reuseLastRecordFrameRate
                );
            }

        } catch (Exception e) {
            // Fields assigned before the exception keep their new values.
            UlienLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Adds each key of json to current, replacing any equal key, and creates a HashMap first if
     * current is null. A null json returns current unchanged, which may be null.
     */
    private static Map<String, String> mergeJsonIntoMap(JSONObject json, Map<String, String> current) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{json, current}, null, changeQuickRedirect, true,
                "4e74104db479b57eb5d80efce4029ca1");
        if (result != null) {
            return (Map<String, String>) result.result;
        }
        Map<String, String> mCurrent = (Map<String, String>) ZeusTransformUtils.wrapperContextForParams(current, Map.class, "jaldalix.plugin.screenrecord");
        if (json != null) {
            if (mCurrent == null) {
                mCurrent = new HashMap<>();
            }
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) ZeusTransformUtils.preCheckCast(keys.next(), String.class ,"jaldalix.plugin.screenrecord");
                // optString turns non-string values into text, for example 5 becomes "5".
                mCurrent.put(key, json.optString(key));
            }
        }
        return mCurrent;
    }

    /**
     * Renders a map as JSON text for the debug log. A null or empty map gives {}.
     */
    private static String mapToString(Map<String, String> map) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{map}, null, changeQuickRedirect, true,
                "421354093900a6b36345cecfa037c86e");
        if (result != null) {
            return (String) result.result;
        }
        Map<String, String> objectMap = (Map<String, String>) ZeusTransformUtils.wrapperContextForParams(map, Map.class, "jaldalix.plugin.screenrecord");
        if (objectMap != null && objectMap.size() > 0) {
            return new JSONObject(objectMap).toString();
        }
        return "{}";
    }
}
