package com.bytedance.ttgame.tob.optional.screenrecord.impl.api

import android.app.Activity
import com.bytedance.ttgame.tob.framework.service.annotation.ILifecycleService
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import android.arch.lifecycle.LiveData

/**
 * Main recording API. startRecord and saveRecord deliver their results through callbacks, and
 * stopRecord reports success as a Boolean. observeCurrentTimes exposes the recording duration as
 * LiveData. startRecord accepts a null activity, and setRecordParams a null param. Unlike
 * RecordConfigService, the strategy setter here reports its outcome through a callback.
 */
interface RecordCoreService : ILifecycleService {

    /**
     * 开始录屏
     */
    fun startRecord(activity: Activity?, callback: RecordCallback<RecordResult>)

    /**
     * 停止录屏
     */
    fun stopRecord(callback: RecordCallback<Boolean>)

    /**
     * 保存录屏
     */
    fun saveRecord(result: RecordResult, callback: RecordCallback<Video>)

    /**
     * 设置录屏参数
     */
    fun setRecordParams(param: RecordParam?)

    /**
     * 获取当前录屏操作类型
     */
    fun getRecordOperationType(): RecordStrategyType

    /**
     * 设置当前录屏操作类型
     */
    fun setRecordStrategyType(strategyType: RecordStrategyType?, callback: RecordCallback<Boolean>)

    /**
     * 是否支持录屏
     */
    fun isSupportRecord(): Boolean


    /**
     * 是否正在录制
     */
    fun isRecording(): Boolean

    /**
     * 获取录屏时长
     */
    fun observeCurrentTimes(): LiveData<Long>

    /**
     * 获取录屏列表
     */
    fun getRecordVideos(callback: RecordCallback<List<Video>>)

    /**
     * 删除录屏
     */
    fun deleteVideo(video: Video, callback: RecordCallback<Boolean>)
}
