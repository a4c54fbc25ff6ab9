/*
 * Compile-time constants for the encoder library; as static final primitives and strings they are
 * inlined into callers, which see new values only once rebuilt.
 */
package jaldalix.optional.screenrecord;

public final class EncoderBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.ttgame.encoder";
  public static final String APPLICATION_ID = "com.bytedance.ttgame.tob.zeus.screenrecord.host";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tob";
  public static final int VERSION_CODE = 25000;
  public static final String VERSION_NAME = "2.5.0.0-rc6";
}
