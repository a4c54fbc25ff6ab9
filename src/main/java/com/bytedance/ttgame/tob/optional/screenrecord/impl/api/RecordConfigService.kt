package com.bytedance.ttgame.tob.optional.screenrecord.impl.api

import com.bytedance.ttgame.tob.framework.service.annotation.ILifecycleService
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import android.arch.lifecycle.LiveData

/**
 * Exposes capture type, strategy and quality as LiveData, so callers can observe changes instead
 * of polling. Each setter is the write path for its value. The capture type and strategy setters
 * also accept null.
 */
interface RecordConfigService : ILifecycleService {

    /**
     * 获取录制的数据类型
     */
    fun getRecordCaptureType(): LiveData<RecordCaptureType>

    /**
     * 设置录制的数据类型
     */
    fun setRecordCaptureType(captureType: RecordCaptureType?)

    /**
     * 获取录屏策略
     */
    fun getRecordStrategyType(): LiveData<RecordStrategyType>

    /**
     * 设置录屏策略
     */
    fun setRecordStrategyType(strategyType: RecordStrategyType?)

    /**
     * 设置录屏的画质
     */
    fun setRecordQuality(quality: RecordQuality)

    /**
     * 获取当前录屏的画质配置
     */
    fun getRecordQuality(): LiveData<RecordQuality>
}
