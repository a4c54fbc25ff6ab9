/*
 * Wraps the singleton ScreenRecordManager with host checks, stored settings and file handling.
 * Support is worked out on each call from the host screen switch and the cloud flag. Start and
 * stop reach the manager only when supported; otherwise the callback gets featureNotSupport.
 * Strategy, quality and capture type are kept in RecordConfigService, with defaults filled in when
 * unset. Elapsed time from the manager feeds a LiveData that callers observe. Saving copies the
 * video on a disk thread and answers on the main thread.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.base.api.service.AbsLifecycleService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors
import com.bytedance.ttgame.tob.common.host.framework.util.FileUtils
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService

import android.arch.lifecycle.MutableLiveData
import jaldalix.optional.screenrecord.ScreenRecordManager

/**
 * 录屏核心服务实现
 */
class RecordCoreServiceImpl : AbsLifecycleService(), RecordCoreService {

    /**
     * Both checks are read again on every call, so the answer can change between calls.
     */
    override fun isSupportRecord(): Boolean {
        return readScreenSwitch() && !isRunningCloud()
    }

    override fun isRecording(): Boolean {
        return ScreenRecordManager.getInstance().isRecording()
    }

    override fun setRecordStrategyType(
        strategyType: RecordStrategyType?,
        callback: RecordCallback<Boolean>
    ) {
        // The strategy cannot change mid-recording, so the caller gets false with
        // currentStateRecording and the stored strategy stays as it was.
        if (isRecording()) {
            callback.onResult(false, RecordException(RecordException.currentStateRecording, "current state is recording. please stop first."))
            return
        }
        configService.setRecordStrategyType(strategyType)
        callback.onResult(true, null)
    }

    override fun setRecordParams(param: RecordParam?) {
       // A null param leaves every stored setting untouched.
       param?.let {
           configService.setRecordCaptureType(it.recordCaptureType)
           configService.setRecordQuality(it.quality)
       }
    }

    override fun getRecordOperationType(): RecordStrategyType {
        // With no strategy stored, for example before setRecordStrategyType has ever succeeded,
        // this reports AutoRecord.
        return getRecordStrategyType() ?: RecordStrategyType.AutoRecord
    }

    override fun startRecord(activity: Activity?, callback: RecordCallback<RecordResult>) {
        if (isSupportRecord()) {
            // Parameters are rebuilt from config on each start. The lambda passes on the result,
            // then posts 0 so observers see the counter cleared. ::timer receives elapsed times.
            ScreenRecordManager.getInstance().startRecord(activity, getRecordParam(), { result, error ->
                    callback.onResult(result, error)
                    currentTimesLiveData.postValue(0)
                }, ::timer)
        }else{
            callback.onResult(null, RecordException(RecordException.featureNotSupport, "feature not support"))
        }
    }

    /**
     * Sets the elapsed time that the manager reports straight into the LiveData returned by
     * observeCurrentTimes.
     */
    private fun timer(time: Long) {
        currentTimesLiveData.value = time
    }

    /**
     * This uses the same support gate as startRecord, but on refusal the Boolean callback gets
     * null rather than false.
     */
    override fun stopRecord(callback: RecordCallback<Boolean>) {
        if (isSupportRecord()) {
            ScreenRecordManager.getInstance().stopRecord(callback)
        }else{
            callback.onResult(null, RecordException(RecordException.featureNotSupport, "feature not support"))
        }
    }

    override fun saveRecord(result: RecordResult, callback: RecordCallback<Video>) {
        val context = ServiceManager.getService(ICoreDataService::class.java).appContext
        ServiceManager.getService(RecordFileManageService::class.java).apply {
            // The copy runs off the caller's thread. Both outcomes are posted through handler, so
            // the callback runs on the main looper.
            AppExecutors.getInstance().diskIO().execute(Runnable {
                val file = FileUtils.copyFileToDestDir(result.videoPath, getArchiveDir(context))
                // A null return from the copy is reported as fileSaveError.
                if (file != null) {
                    // getTargetVideo resolves against the RecordFileManageService receiver of
                    // apply.
                    val targetVideo = getTargetVideo(file.absolutePath)
                    handler.post {
                        callback.onResult(targetVideo, null)
                    }
                }else{
                    handler.post {
                        callback.onResult(null, RecordException(RecordException.fileSaveError, "save file fail"))
                    }
                }
            })
        }
    }

    override fun getRecordVideos(callback: RecordCallback<List<Video>>) {
        // Only videos of fileTypeRecorded are listed.
        ServiceManager.getService(RecordFileManageService::class.java).getRecordVideos(RecordFileManageService.fileTypeRecorded, callback)
    }

    override fun deleteVideo(video: Video, callback: RecordCallback<Boolean>) {
        ServiceManager.getService(RecordFileManageService::class.java)
            .deleteVideo(video, callback)
    }

    override fun observeCurrentTimes(): MutableLiveData<Long> {
        return currentTimesLiveData
    }

    /**
     * Holds the latest elapsed time. timer writes it, and it is reset to 0 after each start
     * result.
     */
    private val currentTimesLiveData = MutableLiveData<Long>()

    /**
     * Bound to the main looper so that saveRecord results leave the disk thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 获取录屏方式
     */
    private fun getRecordStrategyType(): RecordStrategyType? {
        return configService.getRecordStrategyType().value
    }

    /**
     * The getter looks the service up on every access instead of keeping a reference.
     */
    private val configService : RecordConfigService
    get() = ServiceManager.getService(RecordConfigService::class.java)

    /**
     * 获取录屏参数
     */
    private fun getRecordParam(): RecordParam {
        // Unset values fall back: quality becomes MEDIUM and capture type becomes
        // AndroidScreenCapture.
        return RecordParam.Builder
            .builder()
            .setRecordQuality(configService.getRecordQuality().value ?: RecordQuality.MEDIUM)
            .setRecordCaptureType(configService.getRecordCaptureType().value ?: RecordCaptureType.AndroidScreenCapture)
            .build()
    }

    /**
     * 是否在云游环境中
     */
    private fun isRunningCloud(): Boolean {
        // Any Throwable from the lookup or the property read, such as a host without
        // isRunningCloud, is logged and treated as not cloud.
        return try {
            val coreDataService = ServiceManager.getService(ICoreDataService::class.java)
            return coreDataService.isRunningCloud
        }catch (e: Throwable){
            ALogger.w(TAG, "当前宿主中没有 isRunningCloud 方法，返回默认值 false")
            return false // 默认不是云游环境
        }
    }

    companion object {
        const val TAG = "RecordCoreServiceImpl"

        /**
         * 宿主的录屏开关
         */
        private fun readScreenSwitch(): Boolean {
            // Unlike isRunningCloud, there is no catch here, so a failure propagates out of
            // isSupportRecord.
            return ServiceManager.getService(ICoreDataService::class.java).screenSwitch
        }
    }
}
