/*
 * Forwards every ScreenRecorder call to one of two recorders, choosing on the first call of any
 * method and keeping that choice for all later calls. The inline recorder is used when its video
 * hook initializes; otherwise the fallback recorder handles recording.
 */
package jaldalix.optional.screenrecord

import android.app.Activity
import android.content.Context
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.recorder.InlineRecorder

class FallbackScreenRecorder(
    private val inlineRecorder: InlineRecorder,
    private val fallback: ScreenRecorder
) : ScreenRecorder {
    private var resolved: ScreenRecorder? = null

    private fun resolveDelegate(): ScreenRecorder? {
        if (resolved == null) {
            // initVideoHook is called here only once, because resolved is non-null after the first
            // assignment, so a later change in hook availability never switches delegates.
            resolved = if (inlineRecorder.initVideoHook()) {
                inlineRecorder
            } else {
                fallback
            }
        }

        return resolved
    }


    override fun onInit(context: Context) {
        resolveDelegate()?.onInit(context)
    }

    override fun start(activity: Activity, callback: RecordCallback<RecordResult>) {
        resolveDelegate()?.start(activity, callback)
    }

    override fun stop(activity: Activity) {
        resolveDelegate()?.stop(activity)
    }

    override fun getElapsedMillis(): Long {
        return resolveDelegate()?.getElapsedMillis() ?: 0L
    }

    override fun getCaptureType(): RecordCaptureType {
        return resolveDelegate()?.getCaptureType() ?: RecordCaptureType.AndroidScreenCapture

    }
}
