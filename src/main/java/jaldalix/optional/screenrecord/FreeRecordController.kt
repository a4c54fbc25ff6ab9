/*
 * Declares starting and stopping a free recording; start reports a RecordResult and stop reports a
 * Boolean, each through a nullable callback.
 */
package jaldalix.optional.screenrecord

import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult

interface FreeRecordController {
    fun freeRecordStart(callback: RecordCallback<RecordResult>?)

    fun freeRecordStop(callback: RecordCallback<Boolean>?)
}
