package com.bytedance.ttgame.tob.optional.screenrecord.api.model

/**
 * Picture quality; system capture scales the shorter screen side to 720, 540 or 360 px. Stored by
 * ordinal, so keep the order.
 */
enum class RecordQuality {
    HIGH,
    MEDIUM,
    LOW
}
