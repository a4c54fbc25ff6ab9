/*
 * Callback contract receiving the encoder configuration, recording on/off changes and each
 * captured audio frame.
 */
package jaldalix.optional.screenrecord;

public interface AudioCaptureListener {
    void onConfigured(AudioEncoderConfig streamInfo, EncoderCallback callback);

    void onRecordingChanged(boolean recording);

    void onFrame(AudioBuffer frame);
}
