/*
 * Build-time constants marking this module as a non-debug release build of the tob flavor, with
 * its package name and version.
 */
package jaldalix.optional.screenrecord;

public final class ScreenRecordImplBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.ttgame.tob.optional.screenrecord_impl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tob";
  public static final String VERSION_NAME = "2.5.0.0-rc6";
  public static final int VERSION_CODE = 25000;
}
