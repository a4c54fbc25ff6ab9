/*
 * Wraps the stop-record callback and reports analytics around it. Building the delegate reports
 * the stop request with the type, the capture type held by RecordConfigService, and the capture
 * type that ScreenRecordManager returns. Each result goes to the caller and is then reported with
 * the same fields plus an outcome.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate

import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService
import com.volcengine.zeus.transform.ZeusTransformUtils
import jaldalix.optional.screenrecord.ScreenRecordAppLogUtils
import jaldalix.optional.screenrecord.ScreenRecordManager

/**
 * 停止录制回调
 */
internal class StopRecordCallbackDelegate(private val type: String, delegate: RecordCallback<Boolean>?) :
    RecordCallback<Boolean> {

    @Suppress("UNCHECKED_CAST")
    private val delegate = ZeusTransformUtils.wrapperContextForParams(
        delegate,
        RecordCallback::class.java,
        "jaldalix.plugin.screenrecord"
    ) as RecordCallback<Boolean>?

    init {
        // Read from the LiveData when the delegate is built, so it is null if getService returns
        // null or no value has been set.
        val captureType = ServiceManager.getService<RecordConfigService>(RecordConfigService::class.java)
            ?.getRecordCaptureType()?.value
        ScreenRecordAppLogUtils.reportRecordStop(
            type,
            captureType,
            ScreenRecordManager.getInstance().getCaptureType()
        )
    }

    override fun onResult(result: Boolean?, throwable: RecordException?) {
        delegate?.onResult(result, throwable)
        val recordConfigService = ServiceManager.getService<RecordConfigService>(RecordConfigService::class.java)
        // Only true counts as success; false and null both report fail. A missing error gives code
        // 0 and an empty message.
        ScreenRecordAppLogUtils.reportRecordStopResult(
            if(result == true) "success" else "fail",
            type,
            recordConfigService?.getRecordCaptureType()?.value,
            ScreenRecordManager.getInstance().getCaptureType(),
            throwable?.code ?: 0,
            throwable?.message ?: ""
        )
    }
}
