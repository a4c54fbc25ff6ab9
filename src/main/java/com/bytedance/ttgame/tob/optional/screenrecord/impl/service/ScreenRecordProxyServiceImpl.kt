/*
 * Runs the foreground service that captures the screen, driven by intents sent to the capture
 * service. On a start intent, the service is first promoted to the foreground with a notification.
 * Only then does it build a media projection from the result code and intent carried in the
 * extras. It hands that projection, together with the size, density and output path, to a record
 * handler running on the service's worker looper, or on the main looper if the service has none.
 * The handler is stored on the service so that a later stop intent can reach it, and the outcome
 * or any error is reported through service.onResult.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Looper

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.RecordHandler
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenRecordProxyService

import android.support.v4.app.NotificationCompat
import jaldalix.optional.screenrecord.RecordCaptureHandler
import jaldalix.optional.screenrecord.RecordErrorToast
import jaldalix.optional.screenrecord.SystemScreenRecorder
import jaldalix.plugin.screenrecord.R

internal class ScreenRecordProxyServiceImpl : ScreenRecordProxyService {

    /**
     * A null exception gives the literal "NULL". Otherwise RecordErrorToast maps the exception to
     * a string resource id, which is resolved against the app context from ICoreDataService.
     */
    override fun formatException(exception: RecordException?): String {
        if (exception == null) {
            return "NULL"
        }
        val context = ServiceManager.getService(ICoreDataService::class.java).appContext
        val text = RecordErrorToast.getErrorMessageResId(exception)
            .let { context.resources.getText(it) }
        return text.toString()
    }

    /**
     * onStartCommand calls this with the looper it has chosen, so recording callbacks run on that
     * looper's thread.
     */
    override fun createRecordHandler(looper: Looper): RecordHandler {
        return RecordCaptureHandler(looper)
    }

    override fun showNotification(context: Context) {
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The three-argument startForeground with a foreground service type exists only from API
        // 29, so it is used only when both the device and the app's target SDK are at 29 or
        // higher. Older setups fall back to the two-argument form. Contexts that are not a Service
        // get no notification at all.
        if (context.applicationContext.applicationInfo.targetSdkVersion >= 29 &&
            Build.VERSION.SDK_INT >= 29
        ) {
            if (context is android.app.Service) {
                context.startForeground(
                    NOTIFICATION_ID,
                    buildNotification(context, notificationManager),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                )
            }
        } else {
            if (context is android.app.Service) {
                context.startForeground(
                    NOTIFICATION_ID, buildNotification(
                        context,
                        notificationManager
                    )
                )
            }
        }
    }

    /**
     * From API 24, STOP_FOREGROUND_REMOVE ends foreground state and drops the notification. The
     * cancel by NOTIFICATION_ID runs afterwards on every version and for any context. The nullable
     * cast skips that cancel when no manager is returned.
     */
    override fun hideNotification(context: Context) {
        if (Build.VERSION.SDK_INT >= 24) {
            if (context is android.app.Service) {
                context.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            }
        }
        val notificationManager: NotificationManager? =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.cancel(NOTIFICATION_ID)
    }

    override fun onStartCommand(
        service: ScreenCaptureServiceV2,
        intent: Intent,
        flags: Int,
        startId: Int
    ) {
        ALogger.i(TAG, "onStartCommand action: " + intent.getStringExtra("extra_action"))
        if (SystemScreenRecorder.intentFactory.isStartAction(intent)) {
            showNotification(service)
            // Absent extras default to a code of 0, a width and height of -1, and an empty file
            // path. These values are passed on as they are.
            val mediaProjectionCode = intent.getIntExtra("extra_media_projection_code", 0)
            val mediaProjectionIntent: Intent? =
                intent.getParcelableExtra("extra_media_projection_intent")
            val width = intent.getIntExtra("extra_args_record_width", -1)
            val height = intent.getIntExtra("extra_args_record_height", -1)
            var filePath: String = intent.getStringExtra("extra_args_record_file_path") ?: ""

            // When the code or the projection intent is missing, the method logs and returns, and
            // no result is reported to the service.
            if (mediaProjectionCode == 0 || mediaProjectionIntent == null) {
                ALogger.e(
                    TAG, "mediaProjection code: $mediaProjectionCode, " +
                            "intent: $mediaProjectionIntent"
                )
                return
            }
            // Any RuntimeException thrown while getting the projection or setting up the handler
            // reaches the service as an otherSystemError carrying the exception text. A null
            // manager makes the start a silent no-op.
            try {
                val mediaProjectionManager =
                    service.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager?
                if (mediaProjectionManager != null) {
                    val mediaProjection = mediaProjectionManager.getMediaProjection(
                        mediaProjectionCode, mediaProjectionIntent
                    )

                    // The density comes from the system resources, not from the service's own
                    // configuration.
                    val densityDpi = Resources.getSystem().displayMetrics.densityDpi
                    // Record on the service's worker thread when it has one.
                    val looper = service.threadHandler?.looper ?: Looper.getMainLooper()
                    // The config and projection must be set before startRecorder runs. The
                    // callback forwards either the file or the error to service.onResult.
                    val handler = createRecordHandler(looper).apply {
                        setConfig(width, height, densityDpi, filePath)
                        setMediaProject(mediaProjection)
                        startRecorder { file, e -> service.onResult(file, e) }
                    }
                    service.setHandler(handler)
                }
            } catch (e: RuntimeException) {
                service.onResult(
                    null,
                    RecordException(
                        RecordException.otherSystemError,
                        e.toString()
                    )
                )
            }
        } else if (SystemScreenRecorder.intentFactory.isStopAction(intent)) {
            // With no stored handler, for example when the start never got this far, a stop only
            // logs.
            service.handler?.stopRecord() ?: let {
                ALogger.e(TAG, "handler == null")
            }
        }
    }

    private fun buildNotification(
        context: Context,
        notificationManager: NotificationManager
    ): Notification {
        // On API 26 and above, the channel is created only if it does not exist yet. It has
        // default importance and vibration off, and its name reuses the recording string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && notificationManager.getNotificationChannel(CHANNEL) == null
        ) {
            val channel = NotificationChannel(
                CHANNEL,
                context.getString(R.string.recording),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }
        // The content intent wraps an empty Intent with request code 0. It is immutable, as
        // required on newer platforms.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0, Intent(), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle(context.getString(R.string.recording))
            .setSmallIcon(R.drawable.record_notification_icon)
            .setOngoing(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setOngoing(true)

        // Public visibility shows the full notification on the lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        return builder.build()
    }

    companion object {
        private const val TAG = "Record.ProxyService"
        /**
         * show and hide both use this id, so hideNotification cancels exactly the notification
         * that showNotification posted.
         */
        private const val NOTIFICATION_ID = 1001
        /**
         * The same id is used both to look up or create the channel and to build the notification,
         * so the two must match.
         */
        private const val CHANNEL = "Record.ScreenCaptureService.Channel"
    }
}
