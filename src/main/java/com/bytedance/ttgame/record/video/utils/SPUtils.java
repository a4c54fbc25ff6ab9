/*
 * Saves and reads the last recording frame rate and frame interval in a private SharedPreferences
 * file. Each method wraps the given Context with ZeusTransformUtils, opens the file and reads or
 * writes one key. Reads return -1 when no value has been saved. Every method first asks PatchProxy
 * and returns its non-null result instead of running the body.
 */
package com.bytedance.ttgame.record.video.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

public class SPUtils {
    /**
     * Rate and interval are stored under separate keys, as an int and a float respectively.
     */
    public static final String KEY_LAST_RECORD_FRAME_RATE = "last_record_frame_rate";
    public static final String KEY_LAST_RECORD_FRAME_INTERVAL = "last_record_frame_interval";

    /**
     * Shared by all four methods, so they read and write the same file.
     */
    private static final String PREFS_NAME = "recorder_opt";
    public static ChangeQuickRedirect changeQuickRedirect;

    // 保存帧率
    public static void saveLastFrameRate(Context context, int frameRate) {
        if (PatchProxy.proxy(new Object[]{context, frameRate}, null, changeQuickRedirect, true,
                "081345543945eb25d54544bbe1ee3287") != null) {
            return;
        }
        // The context is wrapped before use, and MODE_PRIVATE limits the file to the calling app.
        SharedPreferences prefs = ((Context)ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord")).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes asynchronously and returns before the value reaches disk, though a
        // following read in the same process already sees it.
        prefs.edit().putInt(KEY_LAST_RECORD_FRAME_RATE, frameRate).apply();
    }

    // 读取帧率
    public static int getLastFrameRate(Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true,
                "732a1b1ae0caa1fe078779c9f61197f0");
        if (result != null) {
            return (Integer) result.result;
        }
        SharedPreferences prefs = ((Context)ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord")).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A return of -1 means no rate was ever saved.
        return prefs.getInt(KEY_LAST_RECORD_FRAME_RATE, -1);
    }

    // 保存帧间隔
    public static void saveLastFrameInterval(Context context, float frameInterval) {
        if (PatchProxy.proxy(new Object[]{context, frameInterval}, null, changeQuickRedirect, true,
                "f0fb69864774595bc4f5bdd13e3223dd") != null) {
            return;
        }
        SharedPreferences prefs = ((Context)ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord")).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored as a float, so only getLastFrameInterval, not the int reader, returns it.
        prefs.edit().putFloat(KEY_LAST_RECORD_FRAME_INTERVAL, frameInterval).apply();
    }

    // 读取帧间隔
    public static float getLastFrameInterval(Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true,
                "44b6c2fdba50962177edf89eec5f6606");
        if (result != null) {
            return (Float) result.result;
        }
        SharedPreferences prefs = ((Context)ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord")).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default is -1 here too, returned as -1.0f.
        return prefs.getFloat(KEY_LAST_RECORD_FRAME_INTERVAL, -1);
    }
}
