/*
 * Turns a RecordParam into the in-game recorder's RecordConfig and reports the finished file back
 * as a RecordResult. start builds an output path in the file service's temp directory, picks
 * video-plus-audio or video-only mode, maps the quality, and starts recording; the listener's
 * onStatusChanged delivers the result or captureFail. startTimeMillis is the only state: it is set
 * just before startRecording and zeroed when the outcome arrives, so getElapsedMillis reads 0
 * while nothing is timed. GameRecorder.init, reached through initVideoHook, must have stored a
 * context first, or start fails with featureNotSupport.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.recorder

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.bytedance.ttgame.audio.AudioHook
import com.bytedance.ttgame.record.video.GameCapture
import com.bytedance.ttgame.record.video.UlienError
import com.bytedance.ttgame.record.video.UlienEvent
import com.bytedance.ttgame.record.video.codec.Quality
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService
import jaldalix.optional.screenrecord.GameRecorder
import jaldalix.optional.screenrecord.InlineRecordMonitor
import jaldalix.optional.screenrecord.RecordConfig
import jaldalix.optional.screenrecord.RecordFeatureConfig
import jaldalix.optional.screenrecord.RecordListener
import jaldalix.optional.screenrecord.RecordMode
import jaldalix.optional.screenrecord.RecordOutcome
import jaldalix.optional.screenrecord.ScreenRecorder
import java.io.File

/**
 * Game-engine capture: records the game's renderer through the in-game recorder, which hooks it
 * with the native video library, and the game's audio through the audio hook when the feature
 * settings enable it.
 */
class InlineRecorder(private val param: RecordParam) : ScreenRecorder {
    /**
     * Elapsed-realtime stamp of the current start, or 0 when none is timed; start, the listener
     * and getElapsedMillis all share it.
     */
    private var startTimeMillis = 0L

    /** Loads the video hook; false when it is unavailable, and system capture is used instead. */
    fun initVideoHook(): Boolean {
        // GameRecorder.init stores the context that getInstance needs, and keeps it even when it
        // returns false.
        return GameRecorder.init(appContext())
    }

    override fun onInit(context: Context) {
        ALogger.i(TAG, "onInit")
    }

    override fun start(activity: Activity, callback: RecordCallback<RecordResult>) {
        val recorder = GameRecorder.getInstance()
        // Null until GameRecorder.init has stored a context; the callback then gets the error at
        // once and nothing is started.
        if (recorder == null) {
            callback.onResult(null, RecordException(RecordException.featureNotSupport, "game recorder not init"))
            return
        }
        val fileService = ServiceManager.getService(RecordFileManageService::class.java)
        val path = File(fileService.getTempDir(activity), fileService.generateFileName("game-capture")).absolutePath
        // Audio is added only when both the feature settings and the audio hook allow it;
        // otherwise the file holds video only.
        val mode = if (RecordFeatureConfig.load().enableAudioCaptureHook && AudioHook.isSupportAudioCapture()) {
            RecordMode.VIDEO_FIRST
        } else {
            RecordMode.VIDEO_ONLY
        }
        // The else branch covers LOW, so any other RecordQuality value would also map to
        // Quality.Low.
        val quality = when (param.quality) {
            RecordQuality.HIGH -> Quality.High
            RecordQuality.MEDIUM -> Quality.Middle
            else -> Quality.Low
        }
        val config = RecordConfig.Builder().setRecordMode(mode).setOutputPath(path)
            .setCaptureQuality(quality)
            .setCallback(object : RecordListener {
                override fun onEvent(event: UlienEvent) {
                    ALogger.i(TAG, "onEvent: $event")
                }

                override fun onError(error: UlienError) {
                    ALogger.e(TAG, "onError: $error")
                }

                override fun onStatusChanged(outcome: RecordOutcome) {
                    // The duration is read before the stamp is zeroed, since getElapsedMillis
                    // returns 0 afterwards. Example: started at 10000 ms, outcome at 25500 ms
                    // gives 15500.
                    val duration = getElapsedMillis()
                    startTimeMillis = 0L
                    val file = outcome.mainFilePath
                    // A success without a main file path is still reported as captureFail.
                    if (outcome.isSuccess && file != null) {
                        callback.onResult(RecordResult(file, duration), null)
                    } else {
                        callback.onResult(null, RecordException(RecordException.captureFail, "game capture failed"))
                    }
                }
            }).build()
        // Stamped before startRecording, so an outcome reported from inside that call still
        // measures from the start.
        startTimeMillis = SystemClock.elapsedRealtime()
        recorder.startRecording(config)
    }

    override fun stop(activity: Activity) {
        // Does nothing when no recorder instance exists; the result arrives through the listener
        // set in start, not here.
        GameRecorder.getInstance()?.stopRecording()
    }

    override fun getElapsedMillis(): Long {
        // A zero stamp means nothing is timed, so 0 is returned rather than the whole elapsed
        // realtime.
        return if (startTimeMillis == 0L) 0L else SystemClock.elapsedRealtime() - startTimeMillis
    }

    override fun getCaptureType(): RecordCaptureType = RecordCaptureType.GameEngineCapture

    companion object {
        private const val TAG = "Record.InlineRecorder"

        private fun appContext(): Context =
            ServiceManager.getService(ICoreDataService::class.java).appContext

        /** Sends the recorder's telemetry to the host's event log; runs when the plug-in loads. */
        @JvmStatic
        fun preInit() {
            GameCapture.setMonitor(InlineRecordMonitor())
        }

        /** Sets the audio hook up ahead of the first recording and turns game audio capture on. */
        @JvmStatic
        fun enableAudioHook() {
            val status = AudioHook.init(appContext())
            // The init status and the enableHook result are only logged; nothing checks or returns
            // them.
            ALogger.i(TAG, "enableAudioHook init: $status, enable: ${AudioHook.enableHook(1001, true)}")
        }
    }
}
