/*
 * Fixed release build constants for the record library, with debugging off.
 */
package jaldalix.optional.screenrecord;

public final class RecordBuildConfig {
	public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.ttgame.record";
	public static final String BUILD_TYPE = "release";
}
