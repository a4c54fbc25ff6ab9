/*
 * Holds compile-time constants that describe a release, non-debug build of an audio library
 * package.
 */
package jaldalix.optional.screenrecord;

public final class AudioBuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.ttgame.record.audio";
    public static final String BUILD_TYPE = "release";
}
