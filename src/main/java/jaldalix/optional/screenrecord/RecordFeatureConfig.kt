/*
 * Holds the recording feature switches read from the settings JSON entry under
 * record_feature_control_config. load parses that entry into this class. When the parse yields
 * null, load returns a freshly built instance, so callers get the defaults declared here.
 */
package jaldalix.optional.screenrecord

import com.bytedance.ttgame.tob.common.host.framework.cache.SettingsJsonParser
import com.google.gson.annotations.SerializedName
import com.volcengine.zeus.transform.ZeusTransformUtils

class RecordFeatureConfig {
    @SerializedName("enable_free_record_callback")
    val enableFreeRecordCallback: Boolean = true

    @SerializedName("enable_audio_capture_hook")
    val enableAudioCaptureHook: Boolean = true

    @SerializedName("auto_init_audio_hook")
    val autoInitAudioHook: Boolean = false

    @SerializedName("is_free_record_to_auto_save")
    val isFreeRecordToAutoSave: Boolean = true

    /**
     * Empty by default, which means no capture type is forced unless the settings supply one.
     */
    @SerializedName("force_record_capture_type")
    val forceRecordCaptureType: String = ""

    @SerializedName("enable_reset_guard_count")
    val enableResetGuardCount = false

    @SerializedName("system_record_v1")
    val systemRecordV1 = false

    companion object {
        private const val CONFIG_KEY = "record_feature_control_config"
        /**
         * Never returns null, because a null parse result falls back to a default-constructed
         * config.
         */
        fun load(): RecordFeatureConfig {
            return ZeusTransformUtils.preCheckCast(
                SettingsJsonParser.parse(
                    RecordFeatureConfig::class.java, CONFIG_KEY
                ), RecordFeatureConfig::class.java, "jaldalix.plugin.screenrecord"
            ) as RecordFeatureConfig? ?: RecordFeatureConfig()
        }
    }
}
