/*
 * Wraps the save callback to report save analytics: one report when the delegate is built, and one
 * for each result.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate

import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.volcengine.zeus.transform.ZeusTransformUtils
import jaldalix.optional.screenrecord.ScreenRecordAppLogUtils

internal class SaveRecordCallbackDelegate(delegate: RecordCallback<Video>?):
    RecordCallback<Video> {

    @Suppress("UNCHECKED_CAST")
    private val delegate = ZeusTransformUtils.wrapperContextForParams(
        delegate,
        RecordCallback::class.java,
        "jaldalix.plugin.screenrecord"
    ) as RecordCallback<Video>?

    init {
        ScreenRecordAppLogUtils.reportRecordSave()
    }

    /**
     * Forwards the result directly, without switching threads, and then reports it. A null result
     * counts as fail even when there is no error. A missing error reports code 0 and an empty
     * message.
     */
    override fun onResult(result: Video?, throwable: RecordException?) {
        delegate?.onResult(result, throwable)
        val status = if(result == null) "fail" else "success"
        ScreenRecordAppLogUtils.reportRecordSaveResult(status, throwable?.code ?: 0, throwable?.message ?: "")
    }
}
