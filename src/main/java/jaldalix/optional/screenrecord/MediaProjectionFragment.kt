/*
 * Launches a caller-supplied intent for a result from a Fragment and hands the outcome to a
 * callback. requestMediaProjection must run first: it stores the wrapped callback and starts the
 * intent with request code 1001. onActivityResult later matches that code and builds
 * FallbackMediaProjectData on RESULT_OK or a RecordException otherwise, then passes both to the
 * stored callback.
 */
package jaldalix.optional.screenrecord

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.volcengine.zeus.transform.ZeusTransformUtils

/**
 * 申请屏幕录屏权限
 */
@Deprecated(message = "2250以下热更兼容，勿用")
class MediaProjectionFragment : Fragment() {
    /**
     * Only the latest callback is kept, so a second request made before the first result arrives
     * replaces the earlier caller.
     */
    private var mediaProjectionCallback: RecordCallback<FallbackMediaProjectData>? = null

    /**
     * 请求开启MediaProjection
     */
    fun requestMediaProjection(intent: Intent, callback: RecordCallback<FallbackMediaProjectData>) {
        mediaProjectionCallback =
            ZeusTransformUtils.wrapperContextForParams(
                callback,
                RecordCallback::class.java,
                "jaldalix.plugin.screenrecord"
            ) as RecordCallback<FallbackMediaProjectData>
        // This request code must equal the one checked in onActivityResult, or the result never
        // reaches the callback.
        ZeusTransformUtils.startActivityForResult(
            this,
            intent,
            codeMediaProjection,
            "jaldalix.plugin.screenrecord"
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code are ignored, and the callback is not called.
        if (codeMediaProjection == requestCode) {
            var mediaProjectData: FallbackMediaProjectData? = null
            var exception: RecordException? = null
            if (resultCode == Activity.RESULT_OK) {
                mediaProjectData = FallbackMediaProjectData(requestCode, resultCode, data)
                // On success the exception is left null, so the callback receives data with no
                // error.
                exception =
                    ZeusTransformUtils.preCheckCast(
                        null,
                        RecordException::class.java,
                        "jaldalix.plugin.screenrecord"
                    ) as RecordException?
            } else {
                // Any result other than RESULT_OK, cancel included, gives null data plus a
                // userRejectMediaProjection error.
                exception =
                    RecordException(
                        RecordException.userRejectMediaProjection,
                        "can't use MediaProjection"
                    )
            }
            // If requestMediaProjection was never called, the callback is null and the result is
            // dropped.
            mediaProjectionCallback?.onResult(mediaProjectData, exception)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val codeMediaProjection = 1001
    }
}
