package com.bytedance.ttgame.tob.optional.screenrecord.api.model

/**
 * A saved video: when it was recorded (epoch ms), its length (ms), its file, its display name
 * ("yyyy/MM/dd HH:mm") and its size in bytes.
 */
data class Video(
    val recordTime: Long,
    val duration: Long,
    val videoPath: String,
    val name: String?,
    val fileSize: Long
)
