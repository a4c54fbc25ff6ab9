/*
 * Compile-time constants for the hook library build: package name, release build type and debug
 * switched off.
 */
package jaldalix.optional.screenrecord;

public final class HookBuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.shadowhook";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
