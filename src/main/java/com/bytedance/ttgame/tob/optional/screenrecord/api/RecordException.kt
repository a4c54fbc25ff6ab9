package com.bytedance.ttgame.tob.optional.screenrecord.api

/**
 * A failed recording call. code is one of the constants below; subCode is 0 unless a step adds
 * its own detail (a refused projection on a destroyed activity gives -1).
 */
class RecordException(val code: Int, val subCode: Int, message: String?) : Exception(message) {

    constructor(code: Int, message: String?) : this(code, 0, message)

    companion object {
        // Numbered in the order RecordErrorToast lists them; 1005 is also the code
        // RecordCaptureHandler reports when no virtual display can be made on the device.
        const val userExitGamePage = 1001
        const val recordStrategyNotMatch = 1002
        const val userRejectMediaProjection = 1003
        const val currentStateRecording = 1004
        const val deviceNotSupport = 1005
        const val diskSpaceNotEnough = 1006
        const val recordDurationTooLong = 1007
        const val activityIsNull = 1008
        const val featureNotSupport = 1009
        const val currentStateNotRecording = 1010
        const val fileSaveError = 1011
        const val captureFail = 1012
        const val currentFreeWindowShown = 1013
        const val userRejectRecordAudio = 1014
        const val recordDurationTooShort = 1015
        const val obtainVideoCoverFail = 1016
        // No message of their own: shown as the unknown error.
        const val otherSystemError = 1017
        const val mediaEncodeError = 1018
    }
}
