package com.bytedance.ttgame.tob.optional.screenrecord.api.model

/**
 * Where frames come from: the system screen capture (MediaProjection) or the game engine's
 * renderer. Stored by ordinal, so keep the order.
 */
enum class RecordCaptureType {
    AndroidScreenCapture,
    GameEngineCapture
}
