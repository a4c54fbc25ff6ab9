/*
 * Runs one screen recording at a time on top of a ScreenRecorder controller, with a single shared
 * instance holding the state. startRecord picks the activity to record, checks free storage and
 * that nothing is recording, and builds a timer-wrapped controller. It then clears the temp
 * directory on the disk IO executor and posts back to the main looper to init and start capture.
 * recordTask, gameActivity, onStopCallback and captureType are the shared state. stopRecord, or an
 * internal finish on low space, over an hour or the recorded activity stopping, stops the
 * controller. Its result then passes through onRecordResult, which fails short recordings and
 * clears the state.
 */
package jaldalix.optional.screenrecord

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.delegate.api.HostService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.common.host.framework.lifecycle.ActivityLifecycleManager
import com.bytedance.ttgame.tob.common.host.framework.lifecycle.ActivityLifecycleStubCallbacks
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors
import com.bytedance.ttgame.tob.common.host.framework.util.FileUtils
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.RecordCallbackDelegate
import com.bytedance.ttgame.tob.optional.screenrecord.impl.recorder.InlineRecorder
import com.volcengine.zeus.transform.ZeusTransformUtils
import java.io.File

class ScreenRecordManager {

    companion object {
        /**
         * Filled from SingletonHolder, so every getInstance caller shares this one manager and its
         * fields.
         */
        private val instance: ScreenRecordManager = SingletonHolder.getInstance()

        @JvmStatic
        fun getInstance() : ScreenRecordManager {
            return instance
        }

        private const val REQUIRED_SPACE_MB = 1024 // 要求空闲空间最小值
        private const val ROM_THRESHOLD_MB = 10240 // rom空间不大于这个值时，录制过程中持续检测剩余空间
        private const val MIN_DURATION_MS = 1000 //最小录屏时长

        /**
         * 60 * 60 * 1000 = 3,600,000 ms; the timer callback in startRecord compares each tick
         * against it with >=.
         */
        private const val MAX_DURATION_MS = 60 * 60 * 1000 //最大录屏时长 1h

        private const val TAG = "Record.ScreenRecordManager"

        // 按配置预开启音频hook，并在npth上打标签，5分钟后标签置为false
        private fun enableAudioPreHook(manager: ScreenRecordManager) {
            // Nothing happens unless the loaded config sets autoInitAudioHook.
            val config = RecordFeatureConfig.load()
            if (config.autoInitAudioHook) {
                InlineRecorder.enableAudioHook()
                val service = ZeusTransformUtils.preCheckCast(
                        ServiceManager.getService(HostService::class.java),
                        HostService::class.java,
                        "jaldalix.plugin.screenrecord"
                )
                // When the host service is not found, the safe calls skip the tag, but the hook is
                // still enabled and the reset is still posted.
                service?.npthDelegate?.addOrReplaceTag("audio_pre_hook", "true");
                // 5 * 60 * 1000 = 300,000 ms after the tag is set, so the tag reads true for five
                // minutes.
                manager.mainHandler.postDelayed({
                    disableAudioPreHook()
                }, 5 * 60 * 1000)
            }
        }

        private fun disableAudioPreHook() {
            val service = ZeusTransformUtils.preCheckCast(
                    ServiceManager.getService(HostService::class.java),
                    HostService::class.java,
                    "jaldalix.plugin.screenrecord"
            )
            service?.npthDelegate?.addOrReplaceTag("audio_pre_hook", "false");
        }

        /**
         * Chooses what the caller sees, in this order. An error set by finish replaces the
         * recorder's result only when the recorder reported no error. Otherwise a recording under
         * 1000 ms becomes recordDurationTooShort with a null result. Otherwise the recorder's
         * result and error pass through. For example, a low-space finish at 5000 ms with e null
         * gives the result plus diskSpaceNotEnough, and 800 ms with no errors gives null plus
         * recordDurationTooShort. A recorder error wins even for a short recording.
         */
        private fun onRecordResult(wrapError: RecordException?, callback: RecordCallback<RecordResult>, recordDuration: Long, manager: ScreenRecordManager, result: RecordResult?, e: RecordException?, onStop: (() -> Unit)?) {
            val sTmpCallback = ZeusTransformUtils.wrapperContextForParams(callback, RecordCallback::class.java, "jaldalix.plugin.screenrecord")
            if (wrapError != null && e == null) {
                sTmpCallback.onResult(result, ZeusTransformUtils.preCheckCast(wrapError, RecordException::class.java, "jaldalix.plugin.screenrecord"))
            } else if (recordDuration < MIN_DURATION_MS && e == null) { //录制时长过短视为失败
                sTmpCallback.onResult(null, RecordException(
                        RecordException.recordDurationTooShort,
                        "record duration too short：" + " $recordDuration"
                ))
            } else {
                sTmpCallback.onResult(result, e)
            }
            // Clearing here, and not only in stopRecord, is what ends isRecording when the
            // recorder finishes by itself. onStopCallback and captureType are cleared only here,
            // and only while they are still this recording's: a recording started after stopRecord
            // keeps its own when this late result comes.
            if (manager.onStopCallback === onStop) {
                ALogger.i(TAG, "onResult reset record to null")
                manager.recordTask = null
                manager.onStopCallback = null
                manager.captureType = null
            }
        }


        /**
         * Runs on the disk IO executor. The temp directory comes from RecordFileManageService for
         * the app context, not the activity, and is deleted before capture is posted to the main
         * thread.
         */
        private fun cleanTempAndStart(manager: ScreenRecordManager, activity: Activity, callback: RecordCallback<RecordResult>) {
            // 在IO线程清理临时目录，再回到主线程开始录制
            val sTmpActivity = ZeusTransformUtils.wrapperContextForParams(activity, Activity::class.java, "jaldalix.plugin.screenrecord")
            val sTmpCallback = ZeusTransformUtils.wrapperContextForParams(callback, RecordCallback::class.java, "jaldalix.plugin.screenrecord")
            val recordFileService = ZeusTransformUtils.preCheckCast(ServiceManager.getService(RecordFileManageService::class.java), RecordFileManageService::class.java, "jaldalix.plugin.screenrecord")
            val sTmpContext = ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService::class.java), ICoreDataService::class.java, "jaldalix.plugin.screenrecord").getAppContext(), "jaldalix.plugin.screenrecord"),  Context::class.java, "jaldalix.plugin.screenrecord")
            FileUtils.deleteFile(
                    File(recordFileService
                            .getTempDir(sTmpContext))
                            )
            manager.mainHandler.post {
                beginCapture(manager, sTmpActivity, sTmpCallback)
            }
        }

        /**
         * Uses whatever manager.recordTask holds when this main-thread post runs, not the
         * controller built in startRecord. If stopRecord cleared it in between, the safe calls
         * skip init and start, captureType becomes null, and resultCallback is never handed to a
         * recorder.
         */
        private fun beginCapture(manager: ScreenRecordManager, activity: Activity, callback: RecordCallback<RecordResult>) {
            val sTmpActivity = ZeusTransformUtils.wrapperContextForParams(activity, Activity::class.java, "jaldalix.plugin.screenrecord")
            val sTmpCallback = ZeusTransformUtils.wrapperContextForParams(callback, RecordCallback::class.java, "jaldalix.plugin.screenrecord")
            manager.recordTask?.onInit(ZeusTransformUtils.preCheckCast(sTmpActivity, Context::class.java, "jaldalix.plugin.screenrecord"))
            // Read after onInit and before start, so getCaptureType reports the type as soon as
            // capture begins.
            manager.captureType = manager.recordTask?.getCaptureType()
            manager.recordTask?.start(sTmpActivity, sTmpCallback)
        }
    }

    /**
     * The shared manager is created when this holder's companion is first used, and instance reads
     * it once.
     */
    private class SingletonHolder private constructor() {
        companion object {
            private val sharedInstance: ScreenRecordManager = ScreenRecordManager()

            @JvmStatic
            fun getInstance() : ScreenRecordManager {
                return sharedInstance
            }
        }
    }
    /**
     * Bound to the main looper; carries the delayed audio pre-hook posts and the start of capture.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Non-null from the moment startRecord passes its checks until stopRecord or the matching
     * result clears it; isRecording depends only on this.
     */
    private var recordTask: ScreenRecorder? = null
    /**
     * Marks the current recording by identity: the lifecycle hook invokes it and onRecordResult
     * compares it with === before clearing state.
     */
    private var onStopCallback: (() -> Unit)? = null
    /**
     * Assigned only after startRecord's checks pass; stopRecord needs it to stop the controller.
     */
    private var gameActivity: Activity? = null
    private var captureType: RecordCaptureType? = null

    /**
     * Already true while the temp directory is being cleared, before capture has started.
     */
    fun isRecording(): Boolean {
        return recordTask != null
    }

    fun getCaptureType() : RecordCaptureType? {
        return captureType
    }

    /**
     * Registers the activity-stopped hook on the application, pre-inits InlineRecorder, and
     * schedules the audio pre-hook 300,000 ms later. Each call registers another hook and
     * schedules another pre-hook.
     */
    fun onInit(context: Context) {
        val sTmpContext = ZeusTransformUtils.wrapperContextForParams(context, Context::class.java, "jaldalix.plugin.screenrecord")
        ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(sTmpContext.applicationContext, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord").let {
            ZeusTransformUtils.preCheckCast(it, Application::class.java, "jaldalix.plugin.screenrecord")
        }.registerActivityLifecycleCallbacks(ZeusTransformUtils.preCheckCast(object : ActivityLifecycleStubCallbacks() {
            override fun onActivityStopped(activity: Activity) {
                val sTmpActivity = ZeusTransformUtils.wrapperContextForParams(activity, Activity::class.java, "jaldalix.plugin.screenrecord")
                super.onActivityStopped(sTmpActivity)
                // Only a stop of the activity being recorded triggers onStopCallback; stops of
                // other activities are ignored.
                if (sTmpActivity == ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(gameActivity, "jaldalix.plugin.screenrecord"), Activity::class.java, "jaldalix.plugin.screenrecord")) {
                    ALogger.i(TAG, "record gameActivity stop")
                    onStopCallback?.invoke()
                }
            }
        }, Application.ActivityLifecycleCallbacks::class.java, "jaldalix.plugin.screenrecord"))
        InlineRecorder.preInit()
        mainHandler.postDelayed({
            enableAudioPreHook(this)
        }, 5 * 60 * 1000)
    }

    /**
     * Reports true as soon as the controller is told to stop, before the recorder's own result
     * reaches resultCallback. When gameActivity is null it reports activityIsNull, yet still
     * clears recordTask. onStopCallback and captureType are left for onRecordResult.
     */
    fun stopRecord(callback: RecordCallback<Boolean>) {
        val sTmpCallback = ZeusTransformUtils.wrapperContextForParams(callback, RecordCallback::class.java, "jaldalix.plugin.screenrecord")
        if (!isRecording()) {
            ALogger.e(TAG, "current not recording, just skip")
            sTmpCallback.onResult(
                    false, (RecordException(
                    RecordException.currentStateNotRecording,
                    "current not recording, just skip"
            ))
            )
            return
        }
        gameActivity?.let {
            recordTask?.stop(it)
            sTmpCallback.onResult(true, null)
        } ?: run {
            sTmpCallback.onResult(false, (RecordException(
                    RecordException.activityIsNull,
                    "activity is null"
            ))
            )
        }
        ALogger.i(TAG, "stop reset record to null")
        // Clearing here lets a new startRecord pass its currentStateRecording check before the old
        // recording's result arrives.
        recordTask = null
        gameActivity = ZeusTransformUtils.wrapperContext2Activity(null, "jaldalix.plugin.screenrecord")
    }

    // 开始录屏，activity 可以是任意的
    fun startRecord(activity: Activity?, param: RecordParam,
                    callback: RecordCallback<RecordResult>,
                    timer: ((Long) -> Unit)) {
        // For example, if activity A is passed while B is on top, B is recorded and becomes
        // gameActivity.
        val sTmpActivity = ZeusTransformUtils.wrapperContextForParams(activity, Activity::class.java, "jaldalix.plugin.screenrecord")
        val sTmpCallback = ZeusTransformUtils.wrapperContextForParams(callback, RecordCallback::class.java, "jaldalix.plugin.screenrecord")
        val sTmpDurationCallback = ZeusTransformUtils.wrapperContextForParams(timer, Function1::class.java, "jaldalix.plugin.screenrecord")
        // 传入的activity不是栈顶activity时，录制栈顶activity
        val topActivity = ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(ActivityLifecycleManager.getInstance().topActivity, "jaldalix.plugin.screenrecord"), Activity::class.java, "jaldalix.plugin.screenrecord")
        // A null activity argument also differs from a non-null top activity, so the top one is
        // used then too. activityIsNull is reported only when both are null. It becomes
        // gameActivity only once the checks below pass, so a refused start leaves a running
        // recording's activity alone.
        val targetActivity = if (topActivity != null && sTmpActivity != topActivity) {
            ALogger.w(TAG, "the main activity is not the top activity")
            ZeusTransformUtils.wrapperContext2Activity(topActivity, "jaldalix.plugin.screenrecord")
        } else {
            ZeusTransformUtils.wrapperContext2Activity(sTmpActivity, "jaldalix.plugin.screenrecord")
        }
        // The returns inside run are non-local returns from startRecord, and the block ends in
        // Unit. The elvis branch therefore runs only when targetActivity is null.
        targetActivity?.run {
            val tmpActivity = this
            ALogger.i(
                    TAG,
                    "romSize: ${StorageUtils.getAvailableStorageMb()} requestSize: $REQUIRED_SPACE_MB"
            )
            // Computed once per start. With 20000 MB free the timer never rechecks space; with
            // 5000 MB every tick checks it against 1024 MB.
            val alwaysHard = StorageUtils.getAvailableStorageMb() > ROM_THRESHOLD_MB
            // For example, 900 MB free refuses the start before any field is touched.
            if (StorageUtils.getAvailableStorageMb() < REQUIRED_SPACE_MB) {
                sTmpCallback.onResult(
                        null,
                        RecordException(
                                RecordException.diskSpaceNotEnough,
                                "disk space not enough ( < 1GB)"
                        )
                )
                return
            }
            // The space check comes first, so low storage is reported even while a recording is
            // running.
            if (recordTask != null) {
                sTmpCallback.onResult(
                        null,
                        RecordException(
                                RecordException.currentStateRecording,
                                "current state is recording. please stop first."
                        )
                )
                return
            }
            gameActivity = tmpActivity
            // These three locals are shared by the lambdas below and change after they are
            // created.
            var wrapError: RecordException? = null
            var recordDuration: Long = 0
            var onStop: (() -> Unit)? = null

            // The lambda captures wrapError, recordDuration and onStop by reference, so the result
            // sees the last values written by finish and the timer. For example, a last tick of
            // 800 ms gives recordDurationTooShort.
            val resultCallback = RecordCallback<RecordResult> { result, e ->
                onRecordResult(wrapError, sTmpCallback, recordDuration, this@ScreenRecordManager, result, e, onStop)
            }

            // Records the first internal error, then stops through the same stopRecord path a
            // caller uses. Because wrapError is set before the stop, onRecordResult substitutes it
            // when the recorder reports no error.
            val finish: (RecordException) -> Unit = {
                wrapError = it
                stopRecord(ZeusTransformUtils.preCheckCast(RecordCallbackDelegate<Boolean>(null), RecordCallback::class.java, "jaldalix.plugin.screenrecord"))
            }

            // The elvis guard calls finish only if no error is stored yet, so an activity stop
            // after a low-space finish keeps diskSpaceNotEnough.
            onStop = {
                wrapError?: finish(RecordException(
                        RecordException.userExitGamePage, "GameActivity had stop"
                ))
            }
            // Stored so the lifecycle hook can reach this recording's stop and onRecordResult can
            // recognise it.
            onStopCallback = onStop
            // Each tick may finish on low space (only when alwaysHard is false) or on reaching the
            // maximum, both only while no error is stored, so at most one finish comes from a
            // single tick. For example, a tick of 3,600,000 gives recordDurationTooLong. The tick
            // is then stored and forwarded to the caller's timer.
            val cb: (Long) -> Unit = {
                // 这个时候rom空间不足，直接结束
                if (!alwaysHard && (StorageUtils.getAvailableStorageMb() < REQUIRED_SPACE_MB) && wrapError == null) {
                    finish(
                            RecordException(
                                    RecordException.diskSpaceNotEnough,
                                    "disk space not enough ( < 1GB)"
                            )
                    )
                }
                if (it >= MAX_DURATION_MS && wrapError == null) {
                    finish(
                            RecordException(
                                    RecordException.recordDurationTooLong,
                                    "over one hour"
                            )
                    )
                }
                ALogger.d(TAG, "record duration: $it")
                recordDuration = it
                sTmpDurationCallback.invoke(it)
            }
            // ScreenRecorder.DEFAULT builds the controller from param; wrapWithTimer supplies the
            // Long ticks that cb treats as milliseconds recorded.
            recordTask = ZeusTransformUtils.preCheckCast(ScreenRecorder.DEFAULT.createController(param).wrapWithTimer(cb),  ScreenRecorder::class.java, "jaldalix.plugin.screenrecord")

            // Temp cleanup stays off the main thread; beginCapture is posted back to the main
            // thread afterwards.
            AppExecutors.getInstance().diskIO()
                    .execute {
                        cleanTempAndStart(this@ScreenRecordManager, tmpActivity, resultCallback)
                    }
        } ?: sTmpCallback.onResult(
                null,
                (RecordException(
                        RecordException.activityIsNull,
                        "activity is null"
                ))
        )
    }
}
