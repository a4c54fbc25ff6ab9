package com.bytedance.ttgame.tob.optional.screenrecord.api

/**
 * Result of an asynchronous recording call: a result, or an error saying why there is none.
 */
fun interface RecordCallback<T> {
    fun onResult(result: T?, error: RecordException?)
}
