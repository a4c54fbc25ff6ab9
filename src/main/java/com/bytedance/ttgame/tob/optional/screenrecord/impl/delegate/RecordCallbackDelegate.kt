/*
 * Wraps a recording callback so that every result is logged and then delivered on the main thread.
 * The given callback is passed through ZeusTransformUtils.wrapperContextForParams and cast back.
 * When that callback is null, each result is only logged.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate

import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.volcengine.zeus.transform.ZeusTransformUtils

internal class RecordCallbackDelegate<T: Any>(delegate: RecordCallback<T>?) : RecordCallback<T> {

    companion object {
        private const val TAG = "Record.RecordCallbackDelegate"
    }

    @Suppress("UNCHECKED_CAST")
    private val delegate = ZeusTransformUtils.wrapperContextForParams(
        delegate,
        RecordCallback::class.java,
        "jaldalix.plugin.screenrecord"
    ) as RecordCallback<T>?
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Off the main thread, the call is posted to the main-looper Handler and runs later. On the
     * main thread, it runs at once, before onResult returns.
     */
    override fun onResult(result: T?, error: RecordException?) {
        ALogger.i(TAG, "onResult result: $result, throw: $error")
        // 非主线程时切回主线程回调
        if (Looper.myLooper() != Looper.getMainLooper() && delegate != null) {
            handler.post {
                delegate.onResult(result, error)
            }
        } else {
            delegate?.onResult(result, error)
        }
    }
}
