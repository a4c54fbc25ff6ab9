/*
 * Keeps at most one floating record bubble, a ScreenRecordedWindow tied to the activity it was
 * created on, and shows, hides and reports on it. onInit registers an application-wide lifecycle
 * callback that hides the bubble when its owning activity is destroyed, so the window is not held
 * past that activity. recordedWindow is the only shared state: non-null means shown.
 * hideRecordBubble makes the window invisible and then clears that reference.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.app.Activity
import android.app.Application
import android.content.Context

import com.bytedance.ttgame.tob.common.host.base.api.service.AbsLifecycleService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.common.host.framework.lifecycle.ActivityLifecycleStubCallbacks
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService

import jaldalix.optional.screenrecord.ScreenRecordedWindow

class RecordFloatWindowServiceImpl : AbsLifecycleService(), RecordFloatWindowService {

    private var recordedWindow: ScreenRecordedWindow? = null

    override fun onInit(context: Context) {
        super.onInit(context)
        val activityLifecycleCallbacks = object: ActivityLifecycleStubCallbacks() {
            override fun onActivityDestroyed(activity: Activity) {
                super.onActivityDestroyed(activity)
                recordedWindow?.let {
                    // Only the activity that owns the bubble matters; destroying any other
                    // activity leaves the bubble in place.
                    if (it.getActivity() == activity) {
                        hideRecordBubble()
                    }
                }
            }
        }
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    override fun showRecordBubble(activity: Activity, callback: RecordCallback<RecordResult>) {
        // An existing bubble is reused: the passed activity is ignored and only the callback is
        // replaced, so the latest caller receives results.
        if (recordedWindow != null) {
            recordedWindow?.setRecordCallback(callback)
        } else {
            // A finishing activity gets no bubble; the call only logs and leaves recordedWindow
            // null.
            if (activity.isFinishing) {
                ALogger.e(TAG, "activity is null")
            } else {
                recordedWindow = ScreenRecordedWindow(activity)
                recordedWindow?.setWindowVisible(true)
                recordedWindow?.setRecordCallback(callback)
            }
        }
    }

    override fun hideRecordBubble() {
        if (recordedWindow != null) {
            recordedWindow?.setWindowVisible(false)
            // Clearing the reference lets the next showRecordBubble create a fresh window on a new
            // activity.
            recordedWindow = null
        }
    }

    override fun isBubbleShown(): Boolean {
        return recordedWindow != null
    }

    companion object {
        private const val TAG = "Record.RecordFloatWindowServiceImpl"
    }

}
