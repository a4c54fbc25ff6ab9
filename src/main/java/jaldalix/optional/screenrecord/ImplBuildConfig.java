/*
 * Fixed build constants for this library: the package name, a release build type with debugging
 * off, the flavor, and the version code and name.
 */
package jaldalix.optional.screenrecord;

public final class ImplBuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.ttgame.tob.optional.screenrecord.impl";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "tob";
  public static final int VERSION_CODE = 10000;
  public static final String VERSION_NAME = "2.5.0.0-rc6";
}
