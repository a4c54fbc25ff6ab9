/*
 * Forwards the public screen-recording API to RecordCoreService and RecordFloatWindowService, both
 * fetched from ServiceManager at each use, and gates each request on the current strategy
 * (AutoRecord or FreeRecord) and on whether a recording or the bubble is active. Caller callbacks
 * are wrapped in RecordCallbackDelegate, and start/stop callbacks are wrapped again in delegates
 * tagged "auto" or "free". Start and stop bundle the strategy check and the core call into one
 * Runnable, which runs at once on the main thread or is posted to it from any other thread. The
 * legacy showRecordBubble adapts showRecordBubbleV2 to a Boolean callback that fires at most once.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.base.api.service.AbsOptionalService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.RecordCallbackDelegate
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.SaveRecordCallbackDelegate
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.StartRecordCallbackDelegate
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.StopRecordCallbackDelegate
import jaldalix.optional.screenrecord.FreeRecordController
import jaldalix.optional.screenrecord.ScreenRecordManager
import kotlin.jvm.internal.Ref

class ScreenRecordService : AbsOptionalService(), IScreenRecordService, FreeRecordController {

    companion object {
        private const val TAG = "Record.ScreenRecordService"
    }

    /**
     * Bound to the main looper so internalStartRecord and internalStopRecord can move their work
     * onto the main thread from any caller thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Looked up on every access rather than held in a field, so each call below goes through
     * ServiceManager again.
     */
    private val coreService: RecordCoreService
        get() = ServiceManager.getService(RecordCoreService::class.java)

    override fun onInit(context: Context) {
        super.onInit(context)
        // The ScreenRecordManager singleton is initialised only after the base class has finished
        // its own onInit.
        ScreenRecordManager.getInstance().onInit(context)
    }

    override fun isSupportRecord(): Boolean {
        return coreService.isSupportRecord()
    }

    override fun isRecording(): Boolean {
        return coreService.isRecording()
    }

    /**
     * While the floating bubble is shown, the strategy cannot change: the caller gets false with
     * currentFreeWindowShown. Otherwise the core service decides the outcome and reports it
     * through the delegate.
     */
    override fun setRecordStrategyType(strategyType: RecordStrategyType?, callback: RecordCallback<Boolean>?) {
        val callbackDelegate = RecordCallbackDelegate(callback)
        val floatWindowService = ServiceManager.getService(RecordFloatWindowService::class.java)
        if (floatWindowService.isBubbleShown()) {
            callbackDelegate.onResult(
                result = false,
                error = RecordException(
                    RecordException.currentFreeWindowShown,
                    "the recordWindows is showing, please invoke hideRecordBubble(...) to hide"
                )
            )
            // Without this return the core would also be called, and the callback could be invoked
            // a second time.
            return
        }
        coreService.setRecordStrategyType(strategyType, callbackDelegate)
    }

    override fun getRecordStrategyType(): RecordStrategyType {
        return coreService.getRecordOperationType()
    }

    /**
     * Params are accepted only while nothing is recording. On success, true is reported
     * synchronously, right after setRecordParams returns.
     */
    override fun setRecordParams(param: RecordParam, callback: RecordCallback<Boolean>?) {
        val callbackDelegate = RecordCallbackDelegate(callback)
        if (isRecording()) {
            callbackDelegate.onResult(
                result = false,
                error = RecordException(
                    RecordException.currentStateRecording,
                    "current recording, please stop first"
                )
            )
        } else {
            coreService.setRecordParams(param)
            callbackDelegate.onResult(result = true, error = null)
        }
    }

    override fun startRecord(callback: RecordCallback<RecordResult>?) {
        ALogger.i(
            TAG,
            "start record"
        )
        // Targets the game activity held by ICoreDataService. The overload takes Activity?, so a
        // null activity is passed on unchanged.
        startRecord(
            activity =
            ServiceManager.getService(ICoreDataService::class.java).gameActivity,
            callback = callback
        )
    }

    override fun startRecord(activity: Activity?, callback: RecordCallback<RecordResult>?) {
        ALogger.i(
            TAG,
            "start record with activity, activity:$activity"
        )
        val startRecordCallback = StartRecordCallbackDelegate(
            type = "auto",
            delegate = RecordCallbackDelegate(callback)
        )
        // The lambda is evaluated inside the Runnable, so the strategy is checked when the work
        // runs on the main thread, not at call time. Any strategy other than AutoRecord yields a
        // null result with recordStrategyNotMatch.
        internalStartRecord(activity, startRecordCallback) {
            isAutoRecord()
        }
    }

    override fun saveRecord(result: RecordResult, callback: RecordCallback<Video>?) {
        val saveRecordCallback = SaveRecordCallbackDelegate(
            delegate = RecordCallbackDelegate(callback)
        )
        // Saving is not gated by strategy or recording state; the request goes straight to the
        // core service.
        coreService.saveRecord(result, saveRecordCallback)
    }

    override fun stopRecord(callback: RecordCallback<Boolean>?) {
        ALogger.i(
            TAG,
            "stopRecord"
        )
        // This path only stops AutoRecord recordings; a FreeRecord recording is rejected here and
        // must be stopped through freeRecordStop.
        internalStopRecord(StopRecordCallbackDelegate("auto", RecordCallbackDelegate(callback))) {
            isAutoRecord()
        }
    }

    /**
     * Shared by stopRecord and freeRecordStop. onlyWhen carries the strategy condition, and a
     * mismatch reports a null result instead of calling the core.
     */
    private fun internalStopRecord(callback: RecordCallback<Boolean>, onlyWhen: () -> Boolean) {
        val runnable = Runnable {
            if (onlyWhen()) {
                coreService.stopRecord(callback)
            } else {
                callback.onResult(
                    result = null,
                    error = RecordException(
                        RecordException.recordStrategyNotMatch,
                        "current operationType=${getRecordStrategyType()} not support, please change to other"
                    )
                )
            }
        }
        //切换到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // When posted, this method returns before the core is called, and the callback fires
            // later on the main thread.
            mainHandler.post(runnable)
        } else {
            // Already on the main thread, so the work runs synchronously and the callback may fire
            // before this method returns.
            runnable.run()
        }
    }

    /**
     * Same threading and gating scheme as internalStopRecord; the activity is passed through
     * untouched to coreService.startRecord.
     */
    private fun internalStartRecord(activity: Activity?,
                                    callback: RecordCallback<RecordResult>,
                                    onlyWhen: () -> Boolean) {
        val runnable = Runnable {
            if (onlyWhen()) {
                coreService.startRecord(activity, callback)
            } else {
                callback.onResult(
                    result = null,
                    error = RecordException(
                        RecordException.recordStrategyNotMatch,
                        "current operationType=${getRecordStrategyType()} not support, please change to other"
                    )
                )
            }
        }
        //切换到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(runnable)
        } else {
            runnable.run()
        }
    }

    override fun getRecordVideos(callback: RecordCallback<List<Video>>) {
        coreService.getRecordVideos(
            RecordCallbackDelegate(callback)
        )
    }

    override fun deleteVideo(video: Video, callback: RecordCallback<Boolean>?) {
        coreService.deleteVideo(video, RecordCallbackDelegate(callback))
    }

    override fun showRecordBubble(callback: RecordCallback<Boolean>?) {
        // Shared between the lambda invocations so the caller's callback fires at most once.
        val isInvoked = Ref.BooleanRef()

        val callbackDelegate = RecordCallback<RecordResult> call@{ _, error ->
            if (isInvoked.element) {
                return@call
            }
            isInvoked.element = true
            // Maps the RecordResult outcome to a Boolean: true exactly when no error was reported.
            callback?.onResult(result = error == null, error = error)
        }
        // If V2 reports synchronously, for example currentStateRecording during a recording, that
        // result reaches the caller as false with the error, and the call below is ignored.
        showRecordBubbleV2(callback = callbackDelegate)
        // If V2 has not reported yet, this call makes the caller get true immediately, and any
        // later result from the float window is dropped by the isInvoked guard.
        callbackDelegate.onResult(result = null, error = null)
    }

    override fun showRecordBubbleV2(callback: RecordCallback<RecordResult>?) {
        val activity = ServiceManager.getService(ICoreDataService::class.java).gameActivity
        val callbackDelegate = RecordCallbackDelegate(callback)
        // The bubble is shown only when not recording and the strategy is FreeRecord. The activity
        // comes from ICoreDataService and may be null.
        if (!isRecording()) {
            if (isFreeRecord()) {
                ServiceManager.getService(RecordFloatWindowService::class.java).apply {
                    showRecordBubble(activity, callbackDelegate)
                }
            } else {
                callbackDelegate.onResult(
                    result = null,
                    error = RecordException(
                        RecordException.recordStrategyNotMatch,
                        "current operationType=${getRecordStrategyType()} not support, please change to other"
                    )
                )
            }
        } else {
            callbackDelegate.onResult(
                result = null, error = RecordException(
                    RecordException.currentStateRecording,
                    "current state is recording. please stop first."
                )
            )
        }
    }

    override fun hideRecordBubble(callback: RecordCallback<Boolean>?) {
        // Under any other strategy, the window is left untouched and the caller gets false with
        // recordStrategyNotMatch.
        if (isFreeRecord()) {
            ServiceManager.getService(RecordFloatWindowService::class.java).apply {
                hideRecordBubble()
            }
            // Hiding the bubble during a recording also stops that recording through the
            // free-record stop path, whose result the caller gets.
            if (isRecording()) {
                // freeRecordStop goes through internalStopRecord, so from a background thread the
                // caller's result arrives later, posted to the main thread.
                freeRecordStop(callback)
            } else {
                callback?.onResult(true, null)
            }
        } else {
            callback?.onResult(
                result = false,
                error = RecordException(
                    RecordException.recordStrategyNotMatch,
                    "current operationType=${getRecordStrategyType()} not support, please change to other"
                )
            )
        }
    }

    override fun isBubbleShown(): Boolean {
        // Queries the float window service each time; no bubble state is kept in this class.
        return ServiceManager.getService(
            RecordFloatWindowService::class.java
        )!!.isBubbleShown()
    }

    override fun getRecordDuration(): Long {
        // Reads the current value of the core's time observable and falls back to 0 when no value
        // has been set yet.
        return coreService.observeCurrentTimes().value ?: 0
    }

    /**
     * Reads the strategy from the core service on each call, so it always reflects the latest
     * setRecordStrategyType.
     */
    private fun isAutoRecord(): Boolean {
        return getRecordStrategyType() == RecordStrategyType.AutoRecord
    }

    private fun isFreeRecord(): Boolean {
        return getRecordStrategyType() == RecordStrategyType.FreeRecord
    }

    /**
     * Free-mode counterpart of startRecord: uses the game activity, is gated on FreeRecord and
     * tags the delegate "free".
     */
    override fun freeRecordStart(callback: RecordCallback<RecordResult>?) {
        val activity = ServiceManager.getService(ICoreDataService::class.java).gameActivity
        val startRecordCallback = StartRecordCallbackDelegate(
            type = "free",
            delegate = RecordCallbackDelegate(callback)
        )
        internalStartRecord(activity, startRecordCallback) {
            isFreeRecord()
        }
    }

    /**
     * Free-mode counterpart of stopRecord, gated on FreeRecord. hideRecordBubble also calls it
     * when the bubble is hidden during a recording.
     */
    override fun freeRecordStop(callback: RecordCallback<Boolean>?) {
        ALogger.i(TAG, "freeRecordStop")
        val stopRecordCallback = StopRecordCallbackDelegate("free", RecordCallbackDelegate(callback))
        internalStopRecord(stopRecordCallback) {
            isFreeRecord()
        }
    }
}
