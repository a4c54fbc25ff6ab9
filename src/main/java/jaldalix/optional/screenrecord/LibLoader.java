/*
 * Loads native libraries by name at most once successfully per process and remembers each outcome
 * in a concurrent map. load() first checks the map without locking, then re-checks under the class
 * lock before calling either the pluggable customLoader or System.loadLibrary. WrappedLibLoader is
 * an optional customLoader that forwards to another loader and, for one library, loads its
 * dependency first.
 */
package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类似 System.loadLibrary 加载一个so，加载结果会被缓存
 */
public final class LibLoader {

    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String TAG = "LibLoader";

    /**
     * When set, this replaces System.loadLibrary for every later load that is not already cached
     * as successful.
     */
    public static LibraryLoader customLoader = null;

    private static final Map<String, Boolean> sIsLibraryLoaded = new ConcurrentHashMap<>();

    public static boolean load(String libName) {
        // A non-null proxy result means a patch has taken over this call, and its value is
        // returned instead of running the body.
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{libName}, null, changeQuickRedirect, true, "33f66e496de7531f12061af2190d92a5");
        if (proxy != null) {
            return (Boolean) proxy.result;
        }
        // Lock-free fast path: a library already recorded as loaded returns at once without
        // entering the synchronized block.
        Boolean isLoaded = (Boolean) ZeusTransformUtils.preCheckCast(sIsLibraryLoaded.get(libName), Boolean.class, "jaldalix.plugin.screenrecord");
        if (isLoaded != null && isLoaded) {
            return true;
        }

        // The map is read again under the lock, so two threads racing past the fast path do not
        // both load the same library.
        synchronized (LibLoader.class) {
            isLoaded = (Boolean) ZeusTransformUtils.preCheckCast(sIsLibraryLoaded.get(libName), Boolean.class, "jaldalix.plugin.screenrecord");
            if (isLoaded != null && isLoaded) {
                return true;
            }

            // Starts true because System.loadLibrary returns nothing and reports failure only by
            // throwing, which the catch turns into false.
            boolean loaded = true;
            try {
                if (customLoader != null) {
                    loaded = customLoader.loadLibrary(libName);
                } else {
                    System.loadLibrary(libName);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                AudioLogger.errorWithThrowable(TAG, e.getMessage(), e);
                loaded = false;
            }

            AudioLogger.e(TAG, "load " + libName + " result: " + loaded);
            // A false result is stored too, but the checks above only short-circuit on true, so a
            // later call tries the load again.
            sIsLibraryLoaded.put(libName, loaded);
            return loaded;
        }
    }

    /**
     * 如果有多个 so 需要加载，在 {@link #loadLibrary(String)} 中自行加载
     */
    public interface LibraryLoader {
        boolean loadLibrary(String libName);
    }

    public static class WrappedLibLoader implements LibraryLoader {

        public static ChangeQuickRedirect changeQuickRedirect;
        LibraryLoader delegate;

        public WrappedLibLoader(LibraryLoader libLoader) {
            delegate = (LibraryLoader) ZeusTransformUtils.wrapperContextForParams(libLoader,LibraryLoader.class,"jaldalix.plugin.screenrecord");
        }


        @Override
        public boolean loadLibrary(String libName) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{libName}, this, changeQuickRedirect, false, "37db8b6b3a210db89b4b0287f23192ac");
            if (proxy != null) {
                return (Boolean) proxy.result;
            }
            if (delegate == null) {
                AudioLogger.e(TAG, "lib loader is null");
                return false;
            }
            // ulien_audio 依赖 shadowhook，需先加载
            if ("ulien_audio".equals(libName)) {
                // The && short-circuits, so if shadowhook fails to load, ulien_audio is not
                // attempted and false is returned.
                return delegate.loadLibrary("shadowhook") && delegate.loadLibrary("ulien_audio");
            }

            return delegate.loadLibrary(libName);
        }
    }
}
