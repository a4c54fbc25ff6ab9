/*
 * Names the two output encodings: raw PCM and AAC.
 */
package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;

public enum OutputFormat {
  PCM, AAC;
  public static ChangeQuickRedirect changeQuickRedirect;
}
