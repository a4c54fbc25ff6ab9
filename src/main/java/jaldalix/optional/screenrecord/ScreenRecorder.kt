/*
 * Defines the recorder contract and a factory that picks an implementation from the capture type
 * and the loaded feature config. Android screen capture yields a V1 or newer system recorder. Any
 * other type yields a FallbackScreenRecorder that wraps an InlineRecorder and a system recorder
 * built by a recursive factory call.
 */
package jaldalix.optional.screenrecord

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.recorder.InlineRecorder

interface ScreenRecorder {
    fun start(activity: Activity, callback: RecordCallback<RecordResult>)
    fun stop(activity: Activity)
    fun getElapsedMillis(): Long
    fun getCaptureType(): RecordCaptureType
    fun onInit(context: Context)

    companion object DEFAULT {

        //录屏工厂，按采集类型创建 ScreenRecorder
        fun createController(param: RecordParam, isExceptionMode: Boolean = true): ScreenRecorder {
            var param = param
            val type =
                RecordFeatureConfig.load().forceRecordCaptureType
            // The configured forced type overrides the requested one only in exception mode;
            // values other than "GameEngine" and "AndroidScreen" leave param unchanged.
            if (!TextUtils.isEmpty(type) && isExceptionMode) {
                if (TextUtils.equals(type, "GameEngine")) {
                    param =
                        param.builder()
                        .setRecordCaptureType(RecordCaptureType.GameEngineCapture)
                            .build()
                } else if (TextUtils.equals(type, "AndroidScreen")) {
                    param =
                        param.builder()
                        .setRecordCaptureType(RecordCaptureType.AndroidScreenCapture)
                            .build()
                }
            }
            if (param.recordCaptureType == RecordCaptureType.AndroidScreenCapture) {
                if (RecordFeatureConfig.load().systemRecordV1) {
                    return SystemScreenRecorderV1(param)
                } else {
                    // V1 is also used when ScreenCaptureServiceV2 cannot be loaded, so
                    // SystemScreenRecorder is built only when config allows it and that class is
                    // present.
                    val forceV1: Boolean = try {
                        Class.forName("com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2")
                        false
                    } catch (e: ClassNotFoundException) {
                        true
                    }
                    if (forceV1) {
                        return SystemScreenRecorderV1(param)
                    } else {
                        return SystemScreenRecorder(param)
                    }
                }
            } else {
                val inlineRecorder =
                    InlineRecorder(param)
                // Passing false stops the configured forced type from applying, so this call
                // always takes the Android screen branch and returns a system recorder rather than
                // another fallback.
                val systemScreenRecorder: ScreenRecorder = createController(
                    param.builder()
                        .setRecordCaptureType(RecordCaptureType.AndroidScreenCapture)
                        .build(),
                    false
                )
                return FallbackScreenRecorder(
                    inlineRecorder,
                    systemScreenRecorder
                )
            }
        }
    }
}
