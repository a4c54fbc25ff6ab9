package com.bytedance.ttgame.tob.optional.screenrecord.api.model

/**
 * AutoRecord: the game starts and stops recording. FreeRecord: the player does, from the floating
 * bubble.
 */
enum class RecordStrategyType {
    AutoRecord,
    FreeRecord
}
