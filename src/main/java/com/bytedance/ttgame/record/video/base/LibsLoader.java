/*
 * Loads native libraries by name and caches the outcome per name in a static map, so a library
 * that loaded once is not loaded again. load checks the map without locking, then re-checks under
 * the class lock before loading. It uses sLibraryLoader when one is set and System.loadLibrary
 * otherwise. DepsLibLoader is such a loader: it wraps another loader and adds a dependency order
 * for one library.
 */
package com.bytedance.ttgame.record.video.base;

import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class LibsLoader {
    private static final String TAG = "LibLoader";
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Maps each name to its last load outcome. A false entry does not count as loaded, so the next
     * call for that name tries again.
     */
    private static final Map<String, Boolean> sIsLibraryLoaded = new ConcurrentHashMap<>();
    public static Interface sLibraryLoader = null;

    /**
     * Returns true when the library is loaded now or was loaded before. A null name throws
     * NullPointerException from the ConcurrentHashMap lookup before any load is tried.
     */
    public static boolean load(final String bundleAlias) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{bundleAlias}, null, changeQuickRedirect, true, "0f60c84bd20431d9623fdecc54df1205");
        if (result != null) {
            return ((Boolean) result.result).booleanValue();
        }
        Boolean isLoadBefore = (Boolean) ZeusTransformUtils.preCheckCast(sIsLibraryLoaded.get(bundleAlias), Boolean.class, "jaldalix.plugin.screenrecord");
        if (isLoadBefore != null && isLoadBefore.booleanValue()) {
            return true;
        }
        // The second check under the lock stops two threads that both missed the fast path from
        // loading the same library twice.
        synchronized (LibsLoader.class) {
            Boolean isLoadBefore2 = (Boolean) ZeusTransformUtils.preCheckCast(sIsLibraryLoaded.get(bundleAlias), Boolean.class, "jaldalix.plugin.screenrecord");
            if (isLoadBefore2 != null && isLoadBefore2.booleanValue()) {
                return true;
            }
            boolean isLoadSuccess = true;
            try {
                // The field is read once into a local, so the loader that is null-checked is the
                // same one that is called, even if the static field changes meanwhile.
                Interface loader = sLibraryLoader;
                if (loader != null) {
                    // The custom loader reports its own outcome; a thrown Throwable also counts
                    // as a failure.
                    isLoadSuccess = loader.loadLibrary(bundleAlias);
                } else {
                    System.loadLibrary(bundleAlias);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                UlienLog.e(TAG, e.getMessage(), e);
                isLoadSuccess = false;
            }
            UlienLog.e(TAG, "load " + bundleAlias + " result: " + isLoadSuccess);
            // Failures are stored too, but only a true entry lets later calls return early.
            sIsLibraryLoaded.put(bundleAlias, Boolean.valueOf(isLoadSuccess));
            return isLoadSuccess;
        }
    }

    public interface Interface {
        boolean loadLibrary(String str);
    }

    /**
     * It calls the wrapped loader directly, so its own loads do not go through the cache in load.
     */
    public static class DepsLibLoader implements Interface {
        public static ChangeQuickRedirect changeQuickRedirect;
        Interface libLoader;

        public DepsLibLoader(Interface loader) {
            this.libLoader = (Interface) ZeusTransformUtils.wrapperContextForParams(loader, Interface.class, "jaldalix.plugin.screenrecord");
            // Construction fails with NullPointerException when the wrapped loader ends up null.
            Objects.requireNonNull(this.libLoader);
        }

        @Override // com.bytedance.ttgame.record.video.base.LibsLoader.Interface
        public boolean loadLibrary(String libName) {
            // For "ulien_video", && stops at the first false: a failed shadowhook load returns
            // false without trying ulien_video.
            PatchProxyResult result = PatchProxy.proxy(new Object[]{libName}, this, changeQuickRedirect, false, "05efc27220e0816c402ea48a5ff05664");
            if (result != null) {
                return ((Boolean) result.result).booleanValue();
            } else if ("ulien_video".equals(libName)) {
                // ulien_video depends on shadowhook, which has to be loaded first
                return libLoader.loadLibrary("shadowhook") && libLoader.loadLibrary("ulien_video");
            } else {
                return libLoader.loadLibrary(libName);
            }
        }
    }
}
