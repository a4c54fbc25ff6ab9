/*
 * Fixed release build constants for the provider library, with debugging off, its package name and
 * version values.
 */
package jaldalix.optional.screenrecord;

public final class ProviderBuildConfig {
	public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.ttgame.provider";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 2020060;
	public static final String VERSION_NAME = "2.2.0-rc.10";
}
