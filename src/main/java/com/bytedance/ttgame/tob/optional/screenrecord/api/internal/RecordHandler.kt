package com.bytedance.ttgame.tob.optional.screenrecord.api.internal

import android.media.projection.MediaProjection
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback

/**
 * Records one MediaProjection into one file. Set the config and the projection, then
 * startRecorder; the callback gets the file path, or the error, once the recording ends.
 */
interface RecordHandler {

    fun setConfig(displayWidth: Int, displayHeight: Int, density: Int, outputFilePath: String)

    fun setMediaProject(mediaProjection: MediaProjection?)

    fun startRecorder(callback: RecordCallback<String>)

    fun stopRecord()
}
