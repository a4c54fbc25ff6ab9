package com.bytedance.ttgame.tob.optional.screenrecord.api.internal

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.bytedance.ttgame.tob.framework.service.annotation.IService
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException

/**
 * The plug-in's side of the capture services: ScreenCaptureServiceV2 hands it its start commands,
 * and both services take their recorder and foreground notification from it.
 */
interface ScreenRecordProxyService : IService {

    fun formatException(exception: RecordException?): String

    fun createRecordHandler(looper: Looper): RecordHandler

    fun showNotification(context: Context)

    fun hideNotification(context: Context)

    fun onStartCommand(service: ScreenCaptureServiceV2, intent: Intent, flags: Int, startId: Int)
}
