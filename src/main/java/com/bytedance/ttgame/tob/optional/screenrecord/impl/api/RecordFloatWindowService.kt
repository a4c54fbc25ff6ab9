/*
 * Declares control of a recording bubble shown over an activity: showing it with a callback that
 * receives a RecordResult, hiding it, and asking whether it is shown.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.api

import android.app.Activity
import com.bytedance.ttgame.tob.framework.service.annotation.ILifecycleService
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult

interface RecordFloatWindowService : ILifecycleService {

    fun isBubbleShown(): Boolean

    fun showRecordBubble(activity: Activity, callback: RecordCallback<RecordResult>)

    fun hideRecordBubble()
}
