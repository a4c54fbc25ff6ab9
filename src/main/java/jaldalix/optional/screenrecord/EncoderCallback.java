/*
 * Receives an encoder's info events, its final result with the output path, and its errors.
 */
package jaldalix.optional.screenrecord;

public interface EncoderCallback {
  void onInfo(int source, Object info);

  void onFinished(boolean success, String outFile);

  void onError(int errCode, String message);
}
