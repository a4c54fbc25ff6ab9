/*
 * Wraps the start-record callback and reports analytics around it. Building the delegate reports
 * the start with the given type and the configured capture type. Each result goes to the caller
 * first. It is then reported with both the configured capture type and the one that
 * ScreenRecordManager returns.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate

import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService
import com.volcengine.zeus.transform.ZeusTransformUtils
import jaldalix.optional.screenrecord.ScreenRecordAppLogUtils
import jaldalix.optional.screenrecord.ScreenRecordManager

/**
 * 开启录制回调
 */
internal class StartRecordCallbackDelegate(private val type: String, delegate: RecordCallback<RecordResult>?) :
    RecordCallback<RecordResult> {

    companion object {
        /**
         * Divisor for the reported duration. Integer division truncates, so a duration of 12500 is
         * reported as 12.
         */
        private const val seconds = 1000
    }

    @Suppress("UNCHECKED_CAST")
    private val delegate = ZeusTransformUtils.wrapperContextForParams(
        delegate,
        RecordCallback::class.java,
        "jaldalix.plugin.screenrecord"
    ) as RecordCallback<RecordResult>?

    init {
        // Null when getService returns null or the LiveData has no value yet; the start is still
        // reported.
        val captureType = ServiceManager.getService<RecordConfigService>(RecordConfigService::class.java)
            ?.getRecordCaptureType()?.value
        ScreenRecordAppLogUtils.reportRecordStart(type, captureType)
    }

    override fun onResult(result: RecordResult?, throwable: RecordException?) {
        delegate?.onResult(result, throwable)
        val recordConfigService =
            ServiceManager.getService<RecordConfigService>(RecordConfigService::class.java)
        var subCode = 0
        // Any Throwable raised while reading subCode is swallowed, which leaves 0 so that the
        // report is still sent.
        try {
            subCode = throwable?.subCode ?: 0
        } catch (_: Throwable) {

        }
        ScreenRecordAppLogUtils.reportRequestResult(
            type,
            recordConfigService?.getRecordCaptureType()?.value,
            ScreenRecordManager.getInstance().getCaptureType(),
            if (result != null) "success" else "fail",
            throwable?.code ?: 0,
            subCode,
            throwable?.message ?: "",
            (result?.duration ?: 0) / seconds
        )
    }
}
