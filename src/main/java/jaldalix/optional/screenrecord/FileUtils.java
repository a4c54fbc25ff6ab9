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
}
