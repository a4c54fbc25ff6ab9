/*
 * Declares the contract a game uses to record: a few synchronous queries (support, recording
 * state, strategy, bubble visibility, duration) and asynchronous commands whose typed outcome
 * comes back through a RecordCallback. The RecordResult delivered by a start call is what
 * saveRecord takes, and saveRecord's Video is the same type that getRecordVideos lists and
 * deleteVideo takes.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.api

import android.app.Activity
import com.bytedance.ttgame.tob.framework.service.annotation.ILifecycleService
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video

/**
 * The screen-recording API a game gets from ServiceManager. Results arrive through the callbacks,
 * on the main thread.
 */
interface IScreenRecordService : ILifecycleService {

    fun isSupportRecord(): Boolean

    fun isRecording(): Boolean

    fun setRecordStrategyType(strategyType: RecordStrategyType?, callback: RecordCallback<Boolean>?)

    fun getRecordStrategyType(): RecordStrategyType

    fun setRecordParams(param: RecordParam, callback: RecordCallback<Boolean>?)

    fun startRecord(callback: RecordCallback<RecordResult>?)

    fun startRecord(activity: Activity?, callback: RecordCallback<RecordResult>?)

    fun saveRecord(result: RecordResult, callback: RecordCallback<Video>?)

    fun stopRecord(callback: RecordCallback<Boolean>?)

    /**
     * Unlike every other command here, its callback is not nullable, since the list can only
     * arrive through it.
     */
    fun getRecordVideos(callback: RecordCallback<List<Video>>)

    fun deleteVideo(video: Video, callback: RecordCallback<Boolean>?)

    fun showRecordBubble(callback: RecordCallback<Boolean>?)

    fun showRecordBubbleV2(callback: RecordCallback<RecordResult>?)

    fun hideRecordBubble(callback: RecordCallback<Boolean>?)

    fun isBubbleShown(): Boolean

    /**
     * Milliseconds recorded so far.
     */
    fun getRecordDuration(): Long
}
