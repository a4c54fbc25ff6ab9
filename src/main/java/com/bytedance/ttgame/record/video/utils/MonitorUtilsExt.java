/*
 * Holds string keys as public constants for other code to use as field names; it has no methods or
 * state.
 */
package com.bytedance.ttgame.record.video.utils;

public class MonitorUtilsExt {
    public static final String KEY_IGNORE_ERROR = "ignore_error";
    public static final String KEY_FILE_SIZE = "file_size";
    public static final String KEY_PATH = "path";
    /**
     * These keys use short string values that differ from their constant names.
     */
    public static final String KEY_USE_EMPTY_FRAME_TEST = "use_eft";
    public static final String KEY_EMPTY_FRAME_TEST_FLAG = "eft_flag";
    public static final String KEY_GAMMA_CORRECTION_FLAG = "gamma_flag";
    public static final String KEY_HIT_DURATION = "hit_duration";
    public static final String KEY_HIT_COUNT = "hit_count";
    public static final String KEY_GAME_RENDERER_THREAD="render_thread";
    public static final String KEY_STAGE = "stage";
    public static final String KEY_VIDEO_LAST_PTS = "v_last_pts";
    public static final String KEY_VIDEO_DATA_SIZE = "v_data_size";
}
