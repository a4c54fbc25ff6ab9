/*
 * Compile-time constants for the common library build: package name, release build type, debug
 * switched off and a commit label.
 */
package jaldalix.optional.screenrecord;

public final class CommonBuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.gamerecord.ulien.common";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String COMMIT_INFO = "HEAD-6ef1869-dirty";
}
