/*
 * Answers graphics capability questions: whether Vulkan is available, which Vulkan level and
 * version the system reports, and whether a given GL renderer string needs glFinish. The Vulkan
 * checks use a context wrapped by ZeusTransformUtils, and GPU_RENDERER_CHECK turns the renderer
 * list check on or off.
 */
package com.bytedance.ttgame.record.video.utils;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.bytedance.ttgame.record.video.Bridge;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DeviceInfoUtils {

    private static final String TAG = "DeviceInfoUtils";
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Renderer strings that mustCallGLFinish matches exactly.
     */
    private static List<String> GPU_RENDERER_LIST = Arrays.asList(
            "Mali-G76",
            "Mali-T860",
            "Adreno (TM) 506");

    /**
     * Public switch; while it is false, mustCallGLFinish returns false for every renderer.
     */
    public static boolean GPU_RENDERER_CHECK = false;

    public static boolean checkDeviceSupportVulkan(Context context) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, "24071227068a3d146cf1a7eaa1498d38");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        Context hookedContext = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        if (hookedContext != null){
            PackageManager pm = hookedContext.getPackageManager();
            // On API 24 and above the package manager alone decides; below that, or when wrapping
            // gives null, the native library check decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                return pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION);
            }
        }
        return Bridge.nativeCheckVulkanLib();
    }

    public static Map<String, String> getVulkanInfo(Context context){
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, "459236104beea20354034effd2b81c63");
        if (proxy != null) {
            return (Map<String, String>) proxy.result;
        }
        Context hookedContext = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        HashMap<String, String> vulkanFeatures = new HashMap<>();
        if (hookedContext != null){
            PackageManager packageManager = hookedContext.getPackageManager();
            FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
            // Walks every system feature and logs only the Vulkan level and version entries;
            // entries with a null name are skipped.
            for (FeatureInfo f : features) {
                if (f.name!=null && f.name.equals("android.hardware.vulkan.level")) {
                    Log.d(TAG, "vulkan level:" + f.toString());
                }
                if (f.name!=null && f.name.equals("android.hardware.vulkan.version")) {
                    Log.d(TAG, "vulkan version:" + f.toString());
                }
            }
        }
        return vulkanFeatures;
    }

    public static boolean mustCallGLFinish(String glRender){
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{glRender}, null, changeQuickRedirect, true, "0e59f6c74a01e209912ad51532b4251b");
        // With the switch on, "Mali-G76" gives true but "Mali-G76 MC4" gives false, since
        // List.contains compares whole strings with equals; null gives false.
        return proxy != null ? ((Boolean) proxy.result).booleanValue() : GPU_RENDERER_CHECK && GPU_RENDERER_LIST.contains(glRender);
    }
}
