package jaldalix.optional.screenrecord;

import java.io.File;

public final class FileUtils {

  /**
   * False for null path, missing file, failed delete or any exception.
   */
  public static boolean deleteFile(String path) {
    if (path == null) return false;

    File file = new File(path);
    try {
      return file.exists() && file.delete();
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * Gets a path ready for a new file: its folder is made and an earlier file there is deleted.
   * False when either fails.
   */
  public static boolean prepareFile(String path) {
    File parent = new File(path).getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
    return !new File(path).exists() || deleteFile(path);
  }
}
