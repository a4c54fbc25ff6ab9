/*
 * Turns a RecordException into a string resource and shows it as a toast. getErrorMessageResId
 * maps the exception's code to one string resource. Each resource goes through
 * ZeusTransformUtils.mapRes with its compiled id, type and name, and any code not listed falls
 * back to the unknown-error string. showErrorToast wraps the context in the same way the other
 * files in this package do, and then shows the message it looked up.
 */
package jaldalix.optional.screenrecord

import android.content.Context
import com.bytedance.ttgame.tob.common.host.framework.util.CustomToast
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.volcengine.zeus.transform.ZeusTransformUtils
import jaldalix.plugin.screenrecord.R

object RecordErrorToast {
    /**
     * The result depends only on exception.code; the exception's own message text is never used.
     * Example: a code equal to RecordException.diskSpaceNotEnough yields the mapped id of
     * union_screen_record_error_disk_no_space.
     */
    @JvmStatic
    fun getErrorMessageResId(exception: RecordException): Int {
        // Each branch gives mapRes an R id together with the resource type and name. When adding a
        // branch, make all three point at the same string resource.
        return when (exception.code) {
            RecordException.userExitGamePage -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_user_exit_game, "string",
                "union_screen_record_error_user_exit_game"
            )

            RecordException.recordStrategyNotMatch -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_operation_type_error, "string",
                "union_screen_record_error_operation_type_error"
            )

            // This is the code MediaProjectionFragment sends when the capture request does not
            // come back with RESULT_OK.
            RecordException.userRejectMediaProjection -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_user_reject_video, "string",
                "union_screen_record_error_user_reject_video"
            )

            RecordException.currentStateRecording -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_current_state_recording, "string",
                "union_screen_record_error_current_state_recording"
            )

            RecordException.deviceNotSupport -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_device_not_support, "string",
                "union_screen_record_error_device_not_support"
            )

            RecordException.diskSpaceNotEnough -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_disk_no_space, "string",
                "union_screen_record_error_disk_no_space"
            )

            RecordException.recordDurationTooLong -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_record_duration_too_long, "string",
                "union_screen_record_error_record_duration_too_long"
            )

            RecordException.activityIsNull -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_activity_is_null, "string",
                "union_screen_record_error_activity_is_null"
            )

            RecordException.featureNotSupport -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_feature_not_support, "string",
                "union_screen_record_error_feature_not_support"
            )

            // This is the opposite state to currentStateRecording above, and each has its own
            // message. Mixing them up would tell the user the reverse of the real state.
            RecordException.currentStateNotRecording -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_current_state_not_recording, "string",
                "union_screen_record_error_current_state_not_recording"
            )

            RecordException.fileSaveError -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_file_save_fail, "string",
                "union_screen_record_error_file_save_fail"
            )

            RecordException.captureFail -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_capture_fail, "string",
                "union_screen_record_error_capture_fail"
            )

            RecordException.currentFreeWindowShown -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_window_had_shown, "string",
                "union_screen_record_error_window_had_shown"
            )

            RecordException.userRejectRecordAudio -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_user_reject_audio, "string",
                "union_screen_record_error_user_reject_audio"
            )

            RecordException.recordDurationTooShort -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_record_duration_too_short, "string",
                "union_screen_record_error_record_duration_too_short"
            )

            RecordException.obtainVideoCoverFail -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_obtain_video_cover_fail, "string",
                "union_screen_record_error_obtain_video_cover_fail"
            )

            else -> ZeusTransformUtils.mapRes(
                R.string.union_screen_record_error_unknown_error, "string",
                "union_screen_record_error_unknown_error"
            )
        }
    }

    /**
     * A null exception shows nothing. The context is wrapped before that check, so
     * wrapperContextForParams receives the context even when no toast follows.
     */
    @JvmStatic
    fun showErrorToast(context: Context?, exception: RecordException?) {
        val wrappedContext = ZeusTransformUtils.wrapperContextForParams(
            context,
            Context::class.java,
            "jaldalix.plugin.screenrecord"
        ) as Context?
        if (exception != null) {
            // The id comes from getErrorMessageResId, so an unmapped code still shows the
            // unknown-error message.
            CustomToast.showToast(wrappedContext, getErrorMessageResId(exception))
        }
    }
}
