/*
 * Records the device screen by getting the user's media-projection consent, checking audio
 * permission (plus notification permission on Android 13+), and then starting and binding a
 * capture service. The service intent carries the consent result, a capture size and an output
 * file path. start passes the consent intent to SystemScreenRecorderV1.requestProjection, and the
 * companion's handleStartResult and onPermissionResult carry the flow on, storing the start time
 * and the ServiceConnection on this recorder instance. After binding, a ResultHandler registered
 * on the service's binder reports the file path or error through the callback, unbinds, and stops
 * the service.
 */
package jaldalix.optional.screenrecord

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import android.util.DisplayMetrics
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.common.host.framework.permission.PermissionController
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService
import android.support.v4.content.ContextCompat
import java.io.File

internal class SystemScreenRecorder(private val param: RecordParam) : ScreenRecorder {
    /**
     * Set only after a successful bindService in onPermissionResult, and read by ResultHandler to
     * unbind; null before any start.
     */
    private var serviceConnection: ServiceConnection? = null


    override fun onInit(context: Context) {
        ALogger.i(TAG, "onInit")
    }

    override fun start(activity: Activity, callback: RecordCallback<RecordResult>) {
        val mgr =
            activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // On API 34 and above, the consent intent is built from a config for the default display;
        // older versions use the plain intent.
        val captureIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val conf = MediaProjectionConfig.createConfigForDefaultDisplay()
            mgr.createScreenCaptureIntent(conf)
        } else {
            mgr.createScreenCaptureIntent()
        }

        // The recorder itself is passed along so the static companion steps can write its start
        // time and connection.
        SystemScreenRecorderV1.requestProjection(activity, captureIntent) { projectionData, e ->
            handleStartResult(callback, activity, this, projectionData, e)
        }
    }

    /**
     * Delivers the stop action through startService to the same service class rather than
     * unbinding here; unbinding is left to ResultHandler.onResult.
     */
    override fun stop(activity: Activity) {
        activity.startService(
            intentFactory.stopIntent(activity)
        )
    }

    /**
     * Set just before the service is started, so getElapsedMillis returns 0 until permission
     * passes; for example, start at 1000 ms and now 4500 ms gives 3500.
     */
    private var startTimeMillis: Long? = null
    override fun getElapsedMillis(): Long {
        startTimeMillis?.let {
            return System.currentTimeMillis() - it
        }
        return 0L
    }

    override fun getCaptureType(): RecordCaptureType = RecordCaptureType.AndroidScreenCapture

    /**
     * Builds and recognises intents for the capture service, which tells start from stop by the
     * string under EXTRA_ACTION.
     */
    class IntentFactory {
        private fun createServiceIntent(context: Context): Intent {
            return Intent(context, ScreenCaptureServiceV2::class.java)
        }

        fun stopIntent(context: Context): Intent {
            val intent = createServiceIntent(context)
            intent.putExtra(EXTRA_ACTION, ACTION_STOP)
            return intent
        }

        fun isStopAction(intent: Intent):Boolean{
            // The constant is on the left of ==, so a missing or null extra simply yields false.
            return intent.hasExtra(EXTRA_ACTION) && ACTION_STOP == intent.getStringExtra(EXTRA_ACTION)
        }

        fun startIntent(
            activity: Activity,
            param: RecordParam,
            mpResultCode: Int?,
            mpResultData: Intent?
        ): Intent {
            // The capture size comes from the default display's pixel size and param.quality; the
            // pair's first value goes into the width extra and its second into the height extra.
            val metric = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metric)
            val pair =
                SystemScreenRecorderV1.calculateCaptureSize(
                    metric.widthPixels,
                    metric.heightPixels,
                    param.quality
                )
            val fileManageService =
                ServiceManager.getService(RecordFileManageService::class.java)
            val intent = createServiceIntent(activity)
            intent.putExtra(EXTRA_ACTION, ACTION_START)
            // A null consent result code is sent as 0.
            intent.putExtra(EXTRA_MEDIA_PROJECTION_CODE, mpResultCode ?: 0)
            // The cast picks the Parcelable overload of putExtra, and a null intent is still
            // stored under the key.
            intent.putExtra(EXTRA_MEDIA_PROJECTION_INTENT, mpResultData as Parcelable?)

            intent.putExtra(EXTRA_RECORD_WIDTH, pair.first)
            intent.putExtra(EXTRA_RECORD_HEIGHT, pair.second)

            // The output path is a generated file name in the file service's temp directory for
            // this activity.
            intent.putExtra(
                EXTRA_RECORD_FILE_PATH, File(
                    fileManageService.getTempDir(activity),
                    fileManageService.generateFileName("system-capture")
                ).absolutePath
            )

            return intent
        }

        fun isStartAction(intent:Intent): Boolean{
            return intent.hasExtra(EXTRA_ACTION) && ACTION_START == intent.getStringExtra(EXTRA_ACTION)
        }
    }

    private class ServiceConnector(
        private val callback: RecordCallback<RecordResult>,
        private val recorder: SystemScreenRecorder,
        private val activity: Activity
    ) : ServiceConnection {
        /**
         * Created on connection and registered on the binder, so it receives one result from the
         * service and then tears the connection and service down.
         */
        class ResultHandler(
            private val callback: RecordCallback<RecordResult>,
            private val recorder: SystemScreenRecorder,
            private val activity: Activity
        ) : ScreenCaptureServiceV2.HandlerRecordResult {

            override fun onResult(
                service: ScreenCaptureServiceV2,
                result: String?,
                throwable: RecordException?
            ) {

                // Success needs both a path and no exception; otherwise the callback gets null
                // with the throwable, which is itself null when both are null.
                if (result!=null&&throwable==null){
                    // The callback fires only after the duration is read asynchronously, so it can
                    // arrive after the service below has stopped.
                    VideoUtils.getDurationAsync(File(result)){ duration->
                        callback.onResult(RecordResult(result, duration), null)
                    }
                }else{
                    callback.onResult(null,throwable)
                }
                // 移除 ServiceConnection，停止 service
                try {
                    // unbindService throws if the connection is not registered, so the failure is
                    // logged rather than allowed to escape before the service is stopped.
                    recorder.serviceConnection?.let {
                        activity.unbindService(it)
                    }
                } catch (e: Exception) {
                    ALogger.e(TAG, "stop service", e)
                }
                // Removes the foreground notification before the service stops itself.
                service.stopForeground(true);
                service.stopSelf()
            }
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            ALogger.i(TAG, "onServiceConnected")
            // Any other binder type is only logged, so no handler is registered and the callback
            // is never invoked for this start.
            if (service is ScreenCaptureServiceV2.ScreenRecorderBinder) {
                val binder: ScreenCaptureServiceV2.ScreenRecorderBinder = service
                binder.register(ResultHandler(callback, recorder, activity))
            } else {
                ALogger.e(TAG, "unknown binder")
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            ALogger.i(TAG, "onServiceDisconnected")
        }
    }

    companion object {
        // --- 常量定义 ---
        const val EXTRA_RECORD_WIDTH = "extra_args_record_width"
        const val EXTRA_RECORD_HEIGHT = "extra_args_record_height"
        const val EXTRA_RECORD_FILE_PATH = "extra_args_record_file_path"
        private const val ACTION_START = "action_start"
        private const val ACTION_STOP = "action_stop"
        const val EXTRA_ACTION: String = "extra_action"
        const val EXTRA_MEDIA_PROJECTION_CODE: String = "extra_media_projection_code"
        const val EXTRA_MEDIA_PROJECTION_INTENT: String = "extra_media_projection_intent"
        private const val TAG = "Record.SystemRecoderV2"
        /**
         * Shared by stop and onPermissionResult, so both build intents the same way.
         */
        val intentFactory: IntentFactory = IntentFactory()

        private fun handleStartResult(
            callback: RecordCallback<RecordResult>,
            activity: Activity,
            recorder: SystemScreenRecorder,
            projectionData: SystemScreenRecorderV1.MediaProjectDataWrap?,
            e: RecordException?
        ) {
            // A consent failure goes straight to the callback, and no permission is requested.
            if (e != null) {
                callback.onResult(null, e)
                return
            }

            // Notification permission is requested only when both the app's target SDK and the
            // device are API 33 or higher.
            val permissionsToCheck =
                if (activity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ) {
                    arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    arrayOf(Manifest.permission.RECORD_AUDIO)
                }

            // The permission callback's own grant results are passed on but not used;
            // onPermissionResult rechecks only RECORD_AUDIO, so a notification denial alone does
            // not block recording.
            PermissionController.checkPermission(
                activity,
                permissionsToCheck
            ) { isGranted: Boolean, permissions: Array<String>, grantResults: IntArray ->
                onPermissionResult(
                    activity,
                    recorder,
                    projectionData,
                    callback,
                    isGranted,
                    permissions,
                    grantResults
                )
            }
        }


        private fun onPermissionResult(
            activity: Activity,
            recorder: SystemScreenRecorder,
            projectionData: SystemScreenRecorderV1.MediaProjectDataWrap?,
            callback: RecordCallback<RecordResult>,
            isGranted: Boolean,
            permissions: Array<String>,
            grantResults: IntArray
        ) {
            var hasPermission: Boolean
            try {
                // A failure while checking is treated the same as a denial.
                val state = ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.RECORD_AUDIO
                )
                hasPermission = state == PackageManager.PERMISSION_GRANTED
                ALogger.i(TAG, "checkSelfPermission hasPermission:$hasPermission")
            } catch (e: Exception) {
                ALogger.e(TAG, "checkSelfPermission:", e)
                hasPermission = false
            }
            if (hasPermission) {
                recorder.startTimeMillis = System.currentTimeMillis()
                val connector = ServiceConnector(callback, recorder, activity)

                // Without projection data, the service receives code 0 and a null consent intent.
                val intent = intentFactory.startIntent(
                    activity, recorder.param,
                    projectionData?.resultCode ?: 0,
                    projectionData?.intent
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startService(intent)
                } else {
                    activity.startService(intent)
                }

                // The service is both started and bound with the same intent; the connector is
                // stored only after bindService so ResultHandler can unbind it later.
                activity.bindService(intent, connector, Context.BIND_AUTO_CREATE)
                recorder.serviceConnection = connector

            } else {
                // A denied microphone permission is reported as userRejectRecordAudio, and no
                // service is started.
                callback.onResult(
                    null,
                    RecordException(
                        RecordException.userRejectRecordAudio,
                        "not audio record permission"
                    )
                )
            }
        }
    }
}
