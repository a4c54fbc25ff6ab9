// Stand-in for the native inline-hook library, whose native part (libshadowhook.so) this host
// lacks. init loads that library through the given loader, or System.loadLibrary, and answers a
// failure code when it cannot; with the library loaded it answers 0.
package com.bytedance.shadowhook;

public class ShadowHook {
    public static final int ERRNO_OK = 0;
    public static final int ERRNO_LOAD_LIBRARY_EXCEPTION = 100;

    public enum Mode {
        SHARED
    }

    public interface ILibLoader {
        void loadLibrary(String libName);
    }

    public static class Config {
        Mode mode;
        boolean debuggable;
        ILibLoader libLoader;
    }

    public static class ConfigBuilder {
        private final Config config = new Config();

        public ConfigBuilder setMode(Mode mode) {
            config.mode = mode;
            return this;
        }

        public ConfigBuilder setDebuggable(boolean debuggable) {
            config.debuggable = debuggable;
            return this;
        }

        public ConfigBuilder setLibLoader(ILibLoader libLoader) {
            config.libLoader = libLoader;
            return this;
        }

        public Config build() {
            return config;
        }
    }

    public static int init(Config config) {
        try {
            if (config.libLoader != null) {
                config.libLoader.loadLibrary("shadowhook");
            } else {
                System.loadLibrary("shadowhook");
            }
        } catch (Throwable t) {
            return ERRNO_LOAD_LIBRARY_EXCEPTION;
        }
        return ERRNO_OK;
    }
}
