/*
 * Manages a native audio hook that captures audio for recording. init does its work only on the
 * first call: it checks the device, loads the native library through LibLoader, writes hook config
 * into a cache directory, then starts ShadowHook and the native audio manager, and stores the
 * outcome in initStatus. The hook-control methods need only the config step, while startRecord,
 * stopRecord and isSupportAudioCapture need initStatus 0. Starting changes the native state and
 * registers a callback. The native state is stopped once the callback list size reaches 0. Most
 * entry points first let a PatchProxy redirect replace their body.
 */
package com.bytedance.ttgame.audio;

import android.content.Context;
import android.os.Build;

import com.bytedance.shadowhook.ShadowHook;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.EncoderListener;
import jaldalix.optional.screenrecord.AudioLogger;
import jaldalix.optional.screenrecord.LibLoader;

import java.io.File;

public class AudioHook {
    private static final String TAG = "AudioHook";
    /**
     * Used as the native library name for LibLoader and System.loadLibrary, and as the cache
     * subdirectory name.
     */
    public static final String LIB_NAME = "ulien_audio";
    // Patch redirect used by Robust
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Set at the start of the first init, before any step can fail, so later init calls return the
     * stored status and never retry.
     */
    private static boolean inited;
    //0: initialized ok; 1: uninitialized; 2: shadow hook init failed, 3: hook disabled; 4: unsupported device
    // 1000: load library failed 1001: audio init failed
    private static int initStatus = 1;
    /**
     * Becomes true once initHookConfig returns 0. It stays true when init then ends with status 3,
     * so the hook-control methods still work when the hook is reported disabled.
     */
    private static boolean isConfigInited;
    /**
     * Can be set before init; init's own setDebug call then pushes this value to native code.
     */
    private static boolean debug;

    public static boolean isSupportDevice() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "ff6b989ab5a6645cfeaac299781c9b6d");
        // A non-null PatchProxyResult means a patch handles this call: its result is returned and
        // the body below is skipped. The other proxied methods follow the same pattern.
        if (proxyResult != null) {
            return (Boolean) proxyResult.result;
        }
        // API level 17 and below fail this check; 18 and above pass it.
        if (Build.VERSION.SDK_INT < 18) {
            AudioLogger.warnMsg("sdk version:" + Build.VERSION.SDK_INT + " < 18");
            return false;
        }

        // This is a substring match, so both "x86" and "x86_64" are rejected; a null CPU_ABI
        // passes.
        if (Build.CPU_ABI != null && Build.CPU_ABI.contains("x86")) {
            AudioLogger.warnMsg("architecture no supported:" + Build.CPU_ABI);
            return false;
        }

        return true;
    }

    /**
     * Synchronized like the other state methods, so concurrent first calls run the sequence only
     * once.
     */
    public static synchronized int init(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true,
                "92b8f52364a4a9bcdd0cbcf33d74b754");
        if (proxyResult != null) {
            return (Integer) proxyResult.result;
        }
        context = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        // Repeat calls, including calls after a failure, return the first outcome.
        if (inited) {
            return initStatus;
        }
        inited = true;
        if (!isSupportDevice()) {
            initStatus = 4;
            return initStatus;
        }
        try {
            // A false return and a thrown error both map to status 1000.
            if (!LibLoader.load(LIB_NAME)) {
                initStatus = 1000;
                return initStatus;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            initStatus = 1000;
            return initStatus;
        }
        // Runs after the library load, and inited is already true here, so setDebug pushes the log
        // level to native code.
        setDebug(debug);
        // A nonzero native result is stored as initStatus unchanged, so codes beyond the listed
        // ones can come from here.
        int configResult = initAudioHookConfig(context);
        if (configResult != 0) {
            initStatus = configResult;
            return configResult;
        }
        isConfigInited = true;
        // When NativeHacker reports the hook as disabled, init stops with status 3 and ShadowHook
        // is never initialised. isConfigInited is already true, so enableHook can still change the
        // setting.
        if (!NativeHacker.isHookEnable()) {
            initStatus = 3;
            return initStatus;
        }
        int result = startAudioHook();
        initStatus = result;
        return result;
    }

    /**
     * Not synchronized. It reads 1 before init and the final status afterwards.
     */
    public static int getInitStatus() {
        return initStatus;
    }

    public static synchronized int enableHook(int type, boolean enable) {
        PatchProxyResult proxyResult = PatchProxy.proxy(
                new Object[]{Integer.valueOf(type), Byte.valueOf(enable ? (byte) 1 : (byte) 0)},
                null, changeQuickRedirect, true, "49ad7174cf8b9debec2b68fe354867d0");
        if (proxyResult != null) {
            return (Integer) proxyResult.result;
        }
        // Returns 1, the uninitialised code, until the config step of init has succeeded.
        if (!isConfigInited) {
            return 1;
        }
        return NativeHacker.enableHook(type, enable);
    }

    public static synchronized int forceDisableHook(int type, boolean force) {
        PatchProxyResult proxyResult = PatchProxy.proxy(
                new Object[]{Integer.valueOf(type), Byte.valueOf(force ? (byte) 1 : (byte) 0)},
                null, changeQuickRedirect, true, "e63fc05cba9d43776a48323b7aee7423");
        if (proxyResult != null) {
            return (Integer) proxyResult.result;
        }
        if (!isConfigInited) {
            return 1;
        }
        return NativeHacker.forceDisableHook(type, force);
    }

    public static synchronized boolean isHookEnable() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "f876bef2569b47e4e1b1bcea5cc37e14");
        if (proxyResult != null) {
            return (Boolean) proxyResult.result;
        }
        if (!isConfigInited) {
            return false;
        }
        return NativeHacker.isHookEnable();
    }

    public static synchronized boolean setGuardCount(int count) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{Integer.valueOf(count)}, null,
                changeQuickRedirect, true, "e38a0c116bcf9ae7b9744b0f14eeb96b");
        if (proxyResult != null) {
            return (Boolean) proxyResult.result;
        }
        if (!isConfigInited) {
            return false;
        }
        return NativeHacker.setGuardCount(count);
    }

    public static synchronized int getGuardCount() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "de4419db12f8fb66491829ebb4a15528");
        if (proxyResult != null) {
            return (Integer) proxyResult.result;
        }
        // Returns -1 until the config step has succeeded; after that it returns the native count.
        if (!isConfigInited) {
            return -1;
        }
        return NativeHacker.getGuardCount();
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean v) {
        if (PatchProxy.proxy(new Object[]{Byte.valueOf(v ? (byte) 1 : (byte) 0)}, null, changeQuickRedirect, true,
                "70f294393f54ba61178d2bb31bc7317b") != null) {
            return;
        }
        debug = v;
        if (inited) {
            // Level 3 when debugging and 4 otherwise. Before init only the field is set, and init
            // pushes the level later.
            int level = debug ? 3 : 4;
            // Any Throwable from the native call is printed and swallowed, so setDebug does not
            // throw from this call.
            try {
                NativeHacker.setLogLevel(level);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void unhook() {
        if (PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "adaf8e186dbebe3c315425badd2988a8") != null) {
            return;
        }
        // Not synchronized and not gated on init. It leaves initStatus unchanged, so
        // isSupportAudioCapture and startRecord still see a successful init after unhooking.
        try {
            NativeHacker.unhook();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isSupportAudioCapture() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "9b971e476916e98430e44f8e50782250");
        if (proxyResult != null) {
            return (Boolean) proxyResult.result;
        }
        // Requires a fully successful init. With status 3 this returns false without asking native
        // code.
        if (!inited) {
            return false;
        }
        if (initStatus != 0) {
            return false;
        }
        return NativeHacker.native_supportAudioCapture();
    }

    public static synchronized int startRecord(AudioCallback cb) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{cb}, null, changeQuickRedirect, true,
                "f557b298fb56579a0a506fa328ceafda");
        if (proxyResult != null) {
            return (Integer) proxyResult.result;
        }
        cb = (AudioCallback) ZeusTransformUtils.wrapperContextForParams(cb, AudioCallback.class,
                "jaldalix.plugin.screenrecord");
        // Before init this returns 1; after a failed init it returns that failure code, such as 4
        // or 1000.
        if (!inited) {
            return initStatus;
        }
        if (initStatus != 0) {
            return initStatus;
        }
        // The callback is registered only when the state change returns 0, so a failed start
        // leaves no callback behind. A Throwable returns -1.
        try {
            int result = NativeHacker.changeState(NativeHacker.STATE_START);
            AudioLogger.d(TAG, "startRecord: result=" + result);
            if (result == 0) {
                NativeHacker.registerCallback(cb);
            }
            return result;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return -1;
    }

    /**
     * Same flow as the AudioCallback overload, for EncoderListener.
     */
    public static synchronized int startRecord(EncoderListener cb) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{cb}, null, changeQuickRedirect, true,
                "31c21094ee8d2e5de40ff0920d3f1b09");
        if (proxyResult != null) {
            return (Integer) proxyResult.result;
        }
        cb = (EncoderListener) ZeusTransformUtils.wrapperContextForParams(cb, EncoderListener.class,
                "jaldalix.plugin.screenrecord");
        // Uses the same gate as the other overload: the uninitialised or failed init status is
        // returned unchanged.
        if (!inited) {
            return initStatus;
        }

        if (initStatus != 0) {
            return initStatus;
        }
        try {
            int result = NativeHacker.changeState(NativeHacker.STATE_START);
            AudioLogger.d(TAG, "startRecord: result=" + result);
            if (result == 0) {
                NativeHacker.registerCallback(cb);
            }
            return result;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return -1;
    }

    public static synchronized boolean stopRecord(AudioCallback cb) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{cb}, null, changeQuickRedirect, true,
                "ab9573c219c1658c838e3899193cdd2b");
        if (proxyResult != null) {
            return (Boolean) proxyResult.result;
        }
        cb = (AudioCallback) ZeusTransformUtils.wrapperContextForParams(cb, AudioCallback.class,
                "jaldalix.plugin.screenrecord");
        // Returns false before init or after a failed init, without touching native code.
        if (!inited) {
            return false;
        }
        if (initStatus != 0) {
            return false;
        }
        try {
            // Unregisters first and stops native capture only when no callbacks remain: with two
            // callbacks registered, stopping one leaves the list at 1 and capture running. The
            // method returns the unregister result and ignores the result of the state change.
            boolean result = NativeHacker.unregisterCallback(cb);
            if (NativeHacker.getAudioCallbackListSize() == 0) {
                NativeHacker.changeState(NativeHacker.STATE_STOP);
            }
            return result;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as the AudioCallback overload, for EncoderListener.
     */
    public static synchronized boolean stopRecord(EncoderListener cb) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{cb}, null, changeQuickRedirect, true,
                "7e789cc1dc9a9227e6625801f2979680");
        if (proxyResult != null) {
            return (Boolean) proxyResult.result;
        }
        cb = (EncoderListener) ZeusTransformUtils.wrapperContextForParams(cb, EncoderListener.class,
                "jaldalix.plugin.screenrecord");
        if (!inited) {
            return false;
        }
        if (initStatus != 0) {
            return false;
        }
        try {
            boolean result = NativeHacker.unregisterCallback(cb);
            if (NativeHacker.getAudioCallbackListSize() == 0) {
                NativeHacker.changeState(NativeHacker.STATE_STOP);
            }
            return result;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    /**
     * Same test as the inline checks in startRecord and stopRecord, but taken under the class
     * lock.
     */
    private static synchronized boolean isInitSuccess() {
        return inited && initStatus == 0;
    }

    private static synchronized int initAudioHookConfig(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true,
                "679a46f477d4a3caaacbb07ab6396663");
        if (proxyResult != null) {
            return (Integer) proxyResult.result;
        }
        context = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class,
                "jaldalix.plugin.screenrecord");
        // The config goes in a subdirectory of the app cache dir, such as <cache>/ulien_audio. The
        // result of mkdirs is not checked, so an existing directory does not stop init.
        File cacheDir = context.getCacheDir();
        File dir = new File(cacheDir, LIB_NAME);
        dir.mkdirs();
        String configDir = dir.getAbsolutePath();
        // The native return value goes back to init unchanged, where 0 means success.
        return NativeHacker.initHookConfig(configDir);
    }

    private static synchronized int startAudioHook() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "18cdc95b607b2b99acb9124165d7d551");
        if (proxyResult != null) {
            return (Integer) proxyResult.result;
        }
        // Uses SHARED mode, and debuggable follows the debug field at the time of this call.
        ShadowHook.ConfigBuilder options = new ShadowHook.ConfigBuilder()
                .setMode(ShadowHook.Mode.SHARED)
                .setDebuggable(debug);
        // With a custom loader set, shadowhook's own library also goes through LibLoader. A
        // failed load throws instead of returning false.
        if (LibLoader.customLoader != null) {
            options.setLibLoader(new ShadowHook.ILibLoader() {
                // The anonymous class has its own redirect field. Its proxy call passes this and
                // false, as loadLibrary is an instance method.
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public void loadLibrary(String libName) {
                    if (PatchProxy.proxy(new Object[]{libName}, this, changeQuickRedirect, false,
                            "62f87c1a0cd1964931924630604d0f06") != null) {
                        return;
                    }
                    if (!LibLoader.load(libName)) {
                        throw new RuntimeException("load libshadowhook failed");
                    }
                }
            });
        }
        int result = ShadowHook.init(options.build());
        // Any nonzero ShadowHook status becomes 2; the exact value appears only in the log.
        if (result != 0) {
            AudioLogger.errorMsg("shadow hook init FAILED, status: " + result);
            return 2;
        }

        try {
            // A false return and a thrown error from the native audio manager both give 1001.
            if (!NativeHacker.initAudioManager()) {
                AudioLogger.errorMsg("AudioManager init FAILED");
                return 1001;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return 1001;
        }

        return 0;
    }

    /**
     * Private test path that loads the library with System.loadLibrary instead of LibLoader,
     * ignores the config result and marks hook data available before starting the hook. It never
     * sets inited, initStatus or isConfigInited, so the gated methods still behave as they do
     * before init.
     */
    private static boolean startAudioHookForTest(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true,
                "d31e7650102da17cf50d22cb90ad3234");
        if (proxyResult != null) {
            return (Boolean) proxyResult.result;
        }
        context = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class,
                "jaldalix.plugin.screenrecord");
        if (!isSupportDevice()) {
            return false;
        }

        System.loadLibrary(LIB_NAME);
        initAudioHookConfig(context);
        NativeHacker.setHookDataAvailable(true);

        return startAudioHook() == 0;
    }
}
