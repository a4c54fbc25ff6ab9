package com.bytedance.ttgame.tob.optional.screenrecord.api

import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality

/**
 * How to record: picture quality and capture type. Built with RecordParam.Builder.builder(), or
 * from an existing param with builder(), which starts from its values.
 */
class RecordParam private constructor(
    val quality: RecordQuality,
    val recordCaptureType: RecordCaptureType
) {

    fun builder(): Builder = Builder().setRecordQuality(quality).setRecordCaptureType(recordCaptureType)

    class Builder {
        private var quality = RecordQuality.MEDIUM
        private var recordCaptureType = RecordCaptureType.AndroidScreenCapture

        fun setRecordQuality(quality: RecordQuality): Builder {
            this.quality = quality
            return this
        }

        fun setRecordCaptureType(recordCaptureType: RecordCaptureType): Builder {
            this.recordCaptureType = recordCaptureType
            return this
        }

        fun build(): RecordParam = RecordParam(quality, recordCaptureType)

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }
}
