/*
 * Records the device screen through the Android MediaProjection API and reports a file path and
 * duration through a RecordCallback. onInit starts and binds ScreenCaptureService, and
 * onServiceConnected sets the service's output size, density and target file. start then asks for
 * screen-capture consent through a headless fragment and turns the result into a MediaProjection.
 * It then checks audio permission and hands the projection to the bound service, whose completion
 * leads to a duration lookup and the final callback. The instance fields captureService and
 * startTimeMillis are shared between the instance methods and the companion's static-style
 * helpers, which receive the recorder as a parameter.
 */
package jaldalix.optional.screenrecord

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.common.host.framework.permission.PermissionController
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.MediaProjectData
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.PermissionFragment
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureService
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy

import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Every method here first calls PatchProxy.proxy with changeQuickRedirect; a non-null proxy result
 * replaces the method body, returning its result value or returning early for Unit methods.
 */
class SystemScreenRecorderV1(private val recordParam: RecordParam) : ScreenRecorder {

    /**
     * Looked up from ServiceManager on each access rather than cached, so it always reflects the
     * activity the core data service holds at that moment.
     */
    private val gameActivity: Activity
        get() {
            val patchProxyResult = PatchProxy.proxy(emptyArray<Any>(), this,
                    changeQuickRedirect, false, "830b10ad8eb834e030adfb6f1160be54")
            if (patchProxyResult != null) {
                return patchProxyResult.result as Activity
            }
            return (ServiceManager.getService(ICoreDataService::class.java) as ICoreDataService).gameActivity as Activity
        }

    /**
     * Also resolved from ServiceManager on every access; used only to pick the temp directory and
     * file name for the capture output.
     */
    private val fileManageService: RecordFileManageService
        get() {
            val patchProxyResult = PatchProxy.proxy(emptyArray<Any>(), this,
                    changeQuickRedirect, false, "0538c57d1b5ab05f04ec997991524551")
            if (patchProxyResult != null) {
                return patchProxyResult.result as RecordFileManageService
            }
            return ServiceManager.getService(RecordFileManageService::class.java)
        }

    /**
     * Kept from onInit so that stop can stop the same service it started.
     */
    private var serviceIntent: Intent? = null
    /**
     * Null until onServiceConnected runs, so onInit must have completed its bind before start
     * reaches the point of recording; until then the ?. calls on it do nothing.
     */
    private var captureService: ScreenCaptureService? = null
    /**
     * One connection object is used for both bindService and unbindService; unbinding needs this
     * same instance.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(
                className: ComponentName,
                service: IBinder) {

            val patchProxyResult = PatchProxy.proxy(arrayOf(className, service), this,
                    changeQuickRedirect, false, "f894bda589f89d47e6a62f871c979979")
            if (patchProxyResult != null) {
                return
            }

            ALogger.i(TAG, "onServiceConnected")
            val displayMetrics = DisplayMetrics()

            // The display metrics of the game activity decide both the capture resolution and its
            // orientation.
            gameActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)

            captureService = (service as ScreenCaptureService.ScreenCaptureBinder).recordService

            // For example, 2400x1080 at MEDIUM gives the pair (1200, 540).
            val captureSize = calculateCaptureSize(displayMetrics.widthPixels, displayMetrics.heightPixels, recordParam.quality)

            // Reorders the computed pair so the longer side is the width when the screen is
            // landscape and the height otherwise; with 2400x1080 the service gets 1200 by 540. The
            // output file is a name generated with the "system-capture" prefix inside the temp
            // directory.
            captureService?.setConfig(
                    if (displayMetrics.widthPixels > displayMetrics.heightPixels) max(captureSize.first, captureSize.second) else min(captureSize.first, captureSize.second),
                    if (displayMetrics.widthPixels > displayMetrics.heightPixels) min(captureSize.first, captureSize.second) else max(captureSize.first, captureSize.second),
                    displayMetrics.densityDpi,
                    File(fileManageService.getTempDir(gameActivity),
                            fileManageService.generateFileName("system-capture"))
                            .absolutePath
            )
        }

        override fun onServiceDisconnected(className: ComponentName) {
            val patchProxyResult = PatchProxy.proxy(arrayOf(className), this, changeQuickRedirect,
                    false, "8475bb92a8c960458db2df72b665d121")
            if (patchProxyResult != null) {
                return
            }

            ALogger.i(TAG, "onServiceDisconnected")
        }
    }

    /**
     * Starts the capture service and binds to it with BIND_AUTO_CREATE; the binding completes
     * later on onServiceConnected, not during this call.
     */
    override fun onInit(context: Context) {
        val patchProxyResult = PatchProxy.proxy(arrayOf(context), this, changeQuickRedirect,
                false, "116c1e34865bf6ddbe70e240c5408e63")
        if (patchProxyResult != null) {
            return
        }

        val intent = Intent(context, ScreenCaptureService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startService(intent)
        } else {
            context.startService(intent)
        }
        // The service is both started and bound, so stop must both unbind and stop it.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        serviceIntent = intent
    }

    /**
     * Begins the asynchronous chain: consent intent, then onProjectionResult, then permission
     * check, then recording; the callback receives either a final RecordResult or an exception.
     */
    override fun start(activity: Activity, callback: RecordCallback<RecordResult>) {
        val patchProxyResult = PatchProxy.proxy(arrayOf(activity, callback), this,
                changeQuickRedirect, false, "839daaa82381b686595a4d8f54a718fc")
        if (patchProxyResult != null) {
            return
        }

        val mediaProjectionManager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                as MediaProjectionManager

        val intent = mediaProjectionManager.createScreenCaptureIntent()

        requestProjection(activity, intent) { result, exception ->
            onProjectionResult(callback, mediaProjectionManager, activity, this@SystemScreenRecorderV1, result, exception)
        }
    }

    /**
     * Asks the service to stop recording, which leads to onRecordFinished through the callback
     * given to startRecord, then tears down the binding and the service.
     */
    override fun stop(activity: Activity) {
        val patchProxyResult = PatchProxy.proxy(arrayOf(activity), this, changeQuickRedirect,
            false, "2a3ef3f66fa69bde55f9aa23b898ccd0")
        if (patchProxyResult != null) {
            return
        }

        captureService?.stopRecord()
        // Any failure while unbinding or stopping is ignored; for example, unbindService throws
        // IllegalArgumentException when the connection is not registered.
        try {
            activity.unbindService(serviceConnection)
            serviceIntent?.apply {
                activity.stopService(this)
            }
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Set when recording actually starts and cleared in onRecordFinished; null means not
     * recording.
     */
    private var startTimeMillis: Long? = null
    override fun getElapsedMillis(): Long {
        val patchProxyResult = PatchProxy.proxy(emptyArray<Any>(), this, changeQuickRedirect,
                false, "8ea0276f7b3d8d10674c5121977097ae")
        if (patchProxyResult != null) {
            return patchProxyResult.result as Long
        }

        // Returns 0 when no recording is running.
        return startTimeMillis?.let {
            System.currentTimeMillis() - it
        } ?: 0
    }

    override fun getCaptureType(): RecordCaptureType = RecordCaptureType.AndroidScreenCapture

    companion object {
        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null
        private const val TAG = "Record.SystemRecorder"
        /**
         * Target length in pixels of the shorter capture side for each quality.
         */
        private const val SIZE_HIGH = 720
        private const val SIZE_MEDIUM = 540
        private const val SIZE_LOW = 360

        /**
         * Receives the wrapped consent result and, when it is usable, turns it into a
         * MediaProjection, then checks permissions before starting the service. Each failure path
         * reports through the callback exactly once and returns.
         */
        private fun onProjectionResult(
                callback: RecordCallback<RecordResult>,
                mediaProjectionManager: MediaProjectionManager,
                homeActivity: Activity,
                systemScreenRecorder: SystemScreenRecorderV1,
                result: MediaProjectDataWrap?,
                exception: RecordException?
        ) {
            val patchProxyResult = PatchProxy.proxy(arrayOf(callback, mediaProjectionManager, homeActivity, systemScreenRecorder, result, exception), null,
                    changeQuickRedirect, true, "c4e66f84dab64cb72c0a81ae523e971f")
            if (patchProxyResult != null) {
                return
            }

            if (exception != null) {
                callback.onResult(null, exception)
                return
            }

            val resultCode = result?.resultCode
            val intent = result?.intent

            // A wrap built from missing data has a null intent, so a cancelled or empty consent
            // result ends in the "other exception" branch.
            if (resultCode != null && intent != null) {

                // getMediaProjection may throw, for example on a result code that is not
                // RESULT_OK. Any Throwable is treated like a null projection.
                val mediaProjection = try {
                    mediaProjectionManager.getMediaProjection(resultCode, intent)
                } catch (ignore: Throwable) {
                    null
                }

                if (mediaProjection == null) {
                    callback.onResult(null, RecordException(RecordException.otherSystemError, "can't get MediaProjection"))
                    return
                }

                // POST_NOTIFICATIONS is added only when both the app's targetSdkVersion and the
                // running device are at TIRAMISU (API 33) or higher, since the permission does not
                // exist below that.
                val permissions = if (homeActivity.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU
                || Build.VERSION.SDK_INT< Build.VERSION_CODES.TIRAMISU) {
                    arrayOf(Manifest.permission.RECORD_AUDIO)
                } else {
                    arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
                }
                // The outcome for POST_NOTIFICATIONS does not affect whether recording starts; the
                // lambda ignores granted and grantResults.
                PermissionController.checkPermission(
                        homeActivity,
                        permissions
                ) { granted,
                    requestedPermissions,
                    grantResults ->

                    val permissionProxyResult = PatchProxy.proxy(arrayOf(homeActivity, systemScreenRecorder, mediaProjection, callback, granted, requestedPermissions, grantResults), null,
                            changeQuickRedirect, true, "a119426d4ad9282e0a45fd69d88d20fd")
                    if (permissionProxyResult != null) {
                        return@checkPermission
                    }

                    // Only the actual audio permission state decides whether recording starts
                    var hasPermission = false
                    // If the check itself throws, hasPermission stays false and the user gets the
                    // userRejectRecordAudio error.
                    try {
                        hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                                homeActivity,
                                Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                        ALogger.i(TAG, "checkSelfPermission hasPermission:$hasPermission")
                    } catch (e: Exception) {
                        ALogger.e(TAG, "checkSelfPermission:", e)
                    }

                    // The projection must be set on the service before startRecord, which reports
                    // the finished file through onRecordFinished.
                    if (hasPermission) {
                        systemScreenRecorder.captureService?.setMediaProject(mediaProjection)
                        systemScreenRecorder.captureService?.startRecord { path, e ->
                            onRecordFinished(callback, systemScreenRecorder, path, e)
                        }
                        // Set after startRecord returns, so getElapsedMillis counts from this
                        // moment.
                        systemScreenRecorder.startTimeMillis = System.currentTimeMillis()
                        ALogger.i(TAG, "start record time: ${systemScreenRecorder.startTimeMillis}")
                    } else {
                        callback.onResult(null, RecordException(RecordException.userRejectRecordAudio, "not audio record permission"))
                    }
                }

            } else {
                callback.onResult(null, RecordException(RecordException.otherSystemError, "other exception"))
            }
        }

        /**
         * Final step for a recording: an error or a missing path is passed on directly, otherwise
         * the file's duration is read before success is reported.
         */
        private fun onRecordFinished(callback: RecordCallback<RecordResult>, systemScreenRecorder: SystemScreenRecorderV1, path: String?, e: RecordException?) {
            val patchProxyResult = PatchProxy.proxy(arrayOf(callback, systemScreenRecorder, path, e), null,
                    changeQuickRedirect, true, "cde6c70d58ad096b3610d5be942f51f0")
            if (patchProxyResult != null) {
                return
            }

            // When e is null but path is null, the callback receives null for both arguments.
            if (e != null || path == null) {
                callback.onResult(null, e)

            } else {

                // The success callback arrives later, from getDurationAsync, not from this call.
                VideoUtils.getDurationAsync(File(path)) { duration ->
                    notifyRecordResult(callback, path, duration)
                }
            }

            // Cleared immediately, before the asynchronous duration lookup finishes, so
            // getElapsedMillis drops to 0 as soon as recording ends.
            systemScreenRecorder.startTimeMillis = null
        }

        /**
         * Wraps the path and the measured duration into the RecordResult given to the caller.
         */
        private fun notifyRecordResult(callback: RecordCallback<RecordResult>, path: String, duration: Long) {

            val patchProxyResult = PatchProxy.proxy(arrayOf(callback, path, duration), null,
                    changeQuickRedirect, true, "3f30926fa0dfd2d77e9cc2fc37c5ff80")
            if (patchProxyResult != null) {
                return
            }

            callback.onResult(RecordResult(path, duration), null)
        }

        /**
         * Returns the fallback headless fragment, reusing one already attached under its tag so
         * repeated starts do not add duplicates.
         */
        private fun getScreenCapturePermissionFragment(activity: Activity): MediaProjectionFragment {
            val patchProxyResult = PatchProxy.proxy(arrayOf(activity), this, changeQuickRedirect,
                    false, "630825eca10713157f3b2e6627e41ab5")
            if (patchProxyResult != null) {
                return patchProxyResult.result as MediaProjectionFragment
            }

            val fragmentManager = activity.fragmentManager
            var fragment = fragmentManager.findFragmentByTag("osdk_screen_capture_permission_fragment_v2") as MediaProjectionFragment?
            if (fragment == null) {
                fragment = MediaProjectionFragment()
                fragmentManager.beginTransaction().add(fragment, "osdk_screen_capture_permission_fragment_v2").commitAllowingStateLoss()
                // Runs the add at once so the fragment is attached before requestMediaProjection
                // is called on it.
                fragmentManager.executePendingTransactions()
            }
            return fragment
        }

        /**
         * Same find-or-add pattern as getScreenCapturePermissionFragment, but for
         * PermissionFragment under a different tag, so both fragments can coexist.
         */
        private fun getPermissionFragment(activity: Activity): PermissionFragment {
            val patchProxyResult = PatchProxy.proxy(arrayOf(activity), this, changeQuickRedirect,
                    false, "26da689d15a9273115b2b0ed785b6a47")
            if (patchProxyResult != null) {
                return patchProxyResult.result as PermissionFragment
            }

            val fragmentManager = activity.fragmentManager
            var fragment = fragmentManager.findFragmentByTag("osdk_screen_capture_permission_fragment") as PermissionFragment?
            if (fragment == null) {
                fragment = PermissionFragment()
                fragmentManager.beginTransaction().add(fragment, "osdk_screen_capture_permission_fragment").commitAllowingStateLoss()
                fragmentManager.executePendingTransactions()
            }
            return fragment
        }

        /**
         * Scales the screen so its shorter side equals the quality size, keeping the aspect ratio.
         * Example: 1080x2400 at MEDIUM gives ratio 540/1080 = 0.5, so the width is 540 and the
         * height is 2400 * 0.5 = 1200. The result is not reordered here; onServiceConnected does
         * that.
         */
        fun calculateCaptureSize(widthPixels: Int, heightPixels: Int, quality: RecordQuality): Pair<Int, Int> {
            val patchProxyResult = PatchProxy.proxy(arrayOf(widthPixels, heightPixels, quality), this,
                    changeQuickRedirect, false, "0986ab2878ecd1e937af8d3d4075ae2b")
            if (patchProxyResult != null) {
                return patchProxyResult.result as Pair<Int, Int>
            }

            val captureSize = when (quality) {
                RecordQuality.HIGH -> SIZE_HIGH
                RecordQuality.MEDIUM -> SIZE_MEDIUM
                else -> SIZE_LOW
            }
            // The ratio divides by the shorter side; for a square screen both comparisons below
            // are false, so each side is scaled and both end up at captureSize.
            val ratio = (captureSize / if (widthPixels < heightPixels) widthPixels.toDouble() else heightPixels.toDouble())

            val captureHeight = if (heightPixels < widthPixels) captureSize else (heightPixels * ratio).toInt()
            val captureWidth = if (widthPixels < heightPixels) captureSize else (widthPixels * ratio).toInt()
            return Pair(captureWidth, captureHeight)
        }

        /**
         * Shows the system screen-capture consent through a headless fragment and reports a
         * MediaProjectDataWrap or an exception through the callback.
         */
        fun requestProjection(
                homeActivity: Activity,
                intent: Intent,
                callback: RecordCallback<MediaProjectDataWrap>) {

            val patchProxyResult = PatchProxy.proxy(arrayOf(homeActivity, intent, callback), this,
                    changeQuickRedirect, false, "810d43d52a72b351f0f3388ddbf93943")
            if (patchProxyResult != null) {
                return
            }

            // A destroyed activity or fragment manager cannot host the fragment, so the request
            // fails at once with an error instead of showing the dialog.
            if (homeActivity.isDestroyed || homeActivity.fragmentManager.isDestroyed) {
                ALogger.e(TAG, "activity is destroyed: ${homeActivity.isDestroyed}, fragmentManager is destroyed: ${homeActivity.fragmentManager.isDestroyed}")
                callback.onResult(null, RecordException(RecordException.userRejectMediaProjection, -1, "homeActivity is Destroy?"))
                return
            }

            // Use the host's PermissionFragment when it is available, otherwise fall back to our own fragment
            try {
                // Class.forName throws when PermissionFragment is not on the classpath. Any
                // Throwable from the lookup, from adding the fragment or from the request sends
                // control to the fallback fragment.
                Class.forName("com.bytedance.ttgame.tob.optional.screenrecord.api.internal.PermissionFragment")
                getPermissionFragment(homeActivity).requestMediaProjection(intent) { data, exception ->
                    onMediaProjectionResult(callback, data, exception)
                }
            } catch (t: Throwable) {
                ALogger.i(TAG, "can't find class PermissionFragment", t)
                getScreenCapturePermissionFragment(homeActivity).requestMediaProjection(intent) { data, exception ->
                    onPermissionFragmentResult(callback, data, exception)
                }
            }
        }

        /**
         * Converts the fragment's result to MediaProjectDataWrap; with no exception but null data,
         * both codes become 0 and the intent is null.
         */
        private fun onMediaProjectionResult(callback: RecordCallback<MediaProjectDataWrap>,
                                            intent: MediaProjectData?,
                                            exception: RecordException?) {
            val patchProxyResult = PatchProxy.proxy(arrayOf(callback, intent, exception), null,
                    changeQuickRedirect, true, "6d411ab2e8f8a4e001b3db6f7d6158d0")
            if (patchProxyResult != null) {
                return
            }

            if (exception != null) {
                callback.onResult(null, exception)
            } else {
                callback.onResult(
                        MediaProjectDataWrap(
                                requestCode = intent?.requestCode ?: 0,
                                resultCode = intent?.resultCode ?: 0,
                                intent = intent?.intent
                        ), null)
            }
        }

        /**
         * Same mapping as onMediaProjectionResult, for the FallbackMediaProjectData type returned by
         * the fallback fragment.
         */
        private fun onPermissionFragmentResult(callback: RecordCallback<MediaProjectDataWrap>,
                                               intent: FallbackMediaProjectData?,
                                       exception: RecordException?) {
            val patchProxyResult = PatchProxy.proxy(arrayOf(callback, intent, exception), null,
                    changeQuickRedirect, true, "801708d468f933cade74dbc492b155f1")
            if (patchProxyResult != null) {
                return
            }

            if (exception != null) {
                callback.onResult(null, exception)
            } else {
                callback.onResult(
                        MediaProjectDataWrap(
                                requestCode = intent?.requestCode ?: 0,
                                resultCode = intent?.resultCode ?: 0,
                                intent = intent?.intent
                        ), null)
            }
        }
    }

    /**
     * Common shape for both fragments' consent results, so onProjectionResult handles one type
     * whichever fragment was used.
     */
    data class MediaProjectDataWrap(
            val requestCode: Int,
            val resultCode: Int,
            val intent: Intent?
    )
}
