/*
 * Wraps another ScreenRecorder and passes all calls through to it, while start also schedules a
 * main-thread task that reports the elapsed time to the timer every 500 ms. Polling begins before
 * the delegate starts and ends only through the result callback, after the caller's callback has
 * run; stop does not cancel it by itself.
 */
package jaldalix.optional.screenrecord

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType

// 定时器包装器：录制期间按固定间隔回调已录制时长，录制结果返回后停止
class TimedRecorder(
    private val delegate: ScreenRecorder,
    private val timer: (Long) -> Unit
) : ScreenRecorder {

    private val handler = Handler(Looper.getMainLooper())

    override fun onInit(context: Context) {
        delegate.onInit(context)
    }

    override fun start(activity: Activity, callback: RecordCallback<RecordResult>) {
        startPolling()
        delegate.start(activity, object : RecordCallback<RecordResult> {
            override fun onResult(result: RecordResult?, exception: RecordException?) {
                callback.onResult(result, exception)
                stopPolling()
            }
        })
    }

    override fun stop(activity: Activity) {
        delegate.stop(activity)
    }

    override fun getElapsedMillis(): Long = delegate.getElapsedMillis()

    override fun getCaptureType(): RecordCaptureType = delegate.getCaptureType()

    private fun startPolling() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The task re-posts itself after each run, so ticks continue until stopPolling
                // clears the handler's queue.
                timer.invoke(getElapsedMillis())
                handler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }, POLL_INTERVAL_MS)
    }

    private fun stopPolling() {
        // Passing null removes every callback and message on this handler, including the pending
        // polling task.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private const val POLL_INTERVAL_MS = 500L
    }
}
