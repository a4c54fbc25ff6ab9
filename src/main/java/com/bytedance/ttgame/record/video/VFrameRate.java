/*
 * Describes the desired capture frame rate: a target FPS, where zero or less follows the game's
 * own rate, an upward tolerance, an expected game FPS and an optional frame interval. Three shared
 * presets cover game-original, 30 and 60 FPS, each with tolerance 15. Other values come from the
 * customize overloads, which chain down to the four-argument form. toString and toJSONObject both
 * give the same fields as JSON, but toJSONObject truncates the interval to an int.
 */
package com.bytedance.ttgame.record.video;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VFrameRate {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Presets are shared instances with expectGameFps 0 and interval -1.
     */
    public static final VFrameRate GAME_ORIGINAL = new VFrameRate(-1, 15);
    public static final VFrameRate FPS_30 = new VFrameRate(30, 15);
    public static final VFrameRate FPS_60 = new VFrameRate(60, 15);

    /**
     * Stays -1 on presets; customize sets it, using 0.0 when no interval is given.
     */
    private double expectCaptureFrameInterval = -1;

    public int expectGameFps;

    public final int expectCaptureFPS; // <=0时表示游戏原始帧率
    public final int upAmplitude;   // 帧率的上浮幅度

    private VFrameRate(int expectCaptureFPS, int upAmplitude) {
        this.expectCaptureFPS = expectCaptureFPS;
        this.upAmplitude = upAmplitude;
    }

    /**
     * Delegates with expectGameFps 0, and then with interval 0.0.
     */
    public static VFrameRate customize(int expectCaptureFPS, int upAmplitude) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(expectCaptureFPS), new Integer(upAmplitude)},
                null, changeQuickRedirect, true, "fde7e4d913e51439f4b9afa216bb36af");
        if (result != null) {
            return (VFrameRate) result.result;
        }
        return customize(expectCaptureFPS, upAmplitude, 0);
    }

    public static VFrameRate customize(int expectCaptureFPS, int upAmplitude, int expectGameFps) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(expectCaptureFPS), new Integer(upAmplitude),
                new Integer(expectGameFps)}, null, changeQuickRedirect, true, "263e7f88480e488e46ffe8130d2661ac");
        if (result != null) {
            return (VFrameRate) result.result;
        }
        return customize(expectCaptureFPS, upAmplitude, expectGameFps, 0.0);
    }

    /**
     * A negative upAmplitude is clamped to 0, for example customize(60, -5, 0, 0.0) yields
     * upAmplitude 0. expectCaptureFPS is kept as given, including zero or negative values.
     */
    static VFrameRate customize(int expectCaptureFPS, int upAmplitude, int expectGameFps, double expectCaptureFrameInterval) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{new Integer(expectCaptureFPS),
                new Integer(upAmplitude), new Integer(expectGameFps), new Double(expectCaptureFrameInterval)}, null,
                changeQuickRedirect, true, "52a69ce90df3f0cc0ac9908d7f872649");
        if (proxyResult != null) {
            return (VFrameRate) proxyResult.result;
        }
        VFrameRate result = new VFrameRate(expectCaptureFPS, Math.max(0, upAmplitude));
        result.expectGameFps = expectGameFps;
        result.expectCaptureFrameInterval = expectCaptureFrameInterval;
        return result;
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "7b551b2c9f9f1b4c6f2987b6e0ba3d93");
        if (result != null) {
            return (String) result.result;
        }
        // Hand-built JSON text in which the interval keeps its fraction, for example 16.6.
        return "{" +
                "\"expectCaptureFPS\":" + expectCaptureFPS +
                ",\"upAmplitude\":" + upAmplitude +
                ",\"expectGameFps\":" + expectGameFps +
                ",\"expectCaptureFrameInterval\":" + expectCaptureFrameInterval +
                '}';
    }

    public JSONObject toJSONObject() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "832a9a1e0847ed1244d407504a972d1d");
        if (result != null) {
            return (JSONObject) result.result;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("expectCaptureFPS", expectCaptureFPS);
        map.put("upAmplitude", upAmplitude);
        map.put("expectGameFps", expectGameFps);

        // The cast truncates, so 16.7 becomes 16 and the preset value -1 stays -1.
        map.put("expectCaptureFrameInterval", (int) this.expectCaptureFrameInterval);
        return new JSONObject(map);
    }

    public double getExpectCaptureFrameInterval() {
        return expectCaptureFrameInterval;
    }
}
