package com.bytedance.ttgame.tob.optional.screenrecord.api

/**
 * A finished recording: the file it was written to and its length in milliseconds.
 */
data class RecordResult(val videoPath: String, val duration: Long)
