/*
 * Collects the string names of recorder analytics events (start, stop, pause, resume and result)
 * and the parameter keys attached to them, such as media type, fps, video quality, audio codec and
 * per-track results.
 */
package jaldalix.optional.screenrecord;

public class RecordEventKeys {

    public static final String START_RECORDING_EVENT = "ulien_recorder_start_recording";

    public static final String STOP_RECORDING_EVENT = "ulien_recorder_stop_recording";

    public static final String PAUSE_RECORDING_EVENT = "ulien_recorder_pause_recording";

    public static final String RESUME_RECORDING_EVENT = "ulien_recorder_resume_recording";

    public static final String RECORDING_RESULT_EVENT = "ulien_recorder_recoding_result";

    public static final String MEDIA_TYPE_KEY = "media_type";

    public static final String RESULT_KEY = "result";

    public static final String FPS_KEY = "fps";

    public static final String FPS_AMPLITUDE_KEY = "fps_amplitude";

    public static final String VIDEO_QUALITY_KEY = "v_quality";

    public static final String AUDIO_CODEC_KEY = "audio_codec";

    public static final String VIDEO_RESULT_KEY = "v_result";

    public static final String AUDIO_RESULT_KEY = "a_result";

    /**
     * The package-private constructor keeps code outside this package from creating instances; the
     * class only holds constants.
     */
    RecordEventKeys() {}
}
