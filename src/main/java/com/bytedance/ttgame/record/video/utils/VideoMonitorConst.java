/*
 * Defines monitoring field-name keys for dynamic frame rate, jank counts and normalized jank
 * counts as public string constants; there is no behaviour.
 */
package com.bytedance.ttgame.record.video.utils;

public class VideoMonitorConst {
    public static final String KEY_USE_DYNAMIC_FPS = "use_dynamic_fps";
    /**
     * Keys ending in 2, 1 and 0 form sets alongside the unsuffixed key of the same family.
     */
    public static final String KEY_DY_FPS_HIT_2 = "dy_fps_hit_2";
    public static final String KEY_DY_FPS_HIT_1 = "dy_fps_hit_1";
    public static final String KEY_DY_FPS_HIT_0 = "dy_fps_hit_0";
    public static final String KEY_BIG_JANK = "game_big_jank";
    public static final String KEY_BIG_JANK_2 = "game_big_jank_2";
    public static final String KEY_BIG_JANK_1 = "game_big_jank_1";
    public static final String KEY_BIG_JANK_0 = "game_big_jank_0";
    public static final String KEY_SMALL_JANK = "game_small_jank";
    public static final String KEY_SMALL_JANK_2 = "game_small_jank_2";
    public static final String KEY_SMALL_JANK_1 = "game_small_jank_1";
    public static final String KEY_SMALL_JANK_0 = "game_small_jank_0";
    /**
     * The key text itself states that this value is in milliseconds.
     */
    public static final String KEY_IGNORE_SECTION_DURATION = "game_ignore_section_duration_ms";
    public static final String KEY_ADAPT_FRAME = "adapt_frame";
    /**
     * The nor_-prefixed keys are the counterparts of the big and small jank keys, as their
     * constant names mark them normalized.
     */
    public static final String KEY_NORMALIZED_BIG_JANK = "nor_game_big_jank";
    public static final String KEY_NORMALIZED_BIG_JANK_2 = "nor_game_big_jank_2";
    public static final String KEY_NORMALIZED_SMALL_JANK = "nor_game_small_jank";
    public static final String KEY_NORMALIZED_SMALL_JANK_2 = "nor_game_small_jank_2";
}
