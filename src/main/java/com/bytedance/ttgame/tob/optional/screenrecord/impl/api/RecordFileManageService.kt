/*
 * Declares file handling for recordings. It provides per-context paths for temporary, editor and
 * archive output and builds file names from a prefix. It also looks up a video by file, and lists
 * and deletes videos through callbacks. The companion constants 1 and 2 are the named fileType
 * values for getRecordVideos.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.api

import android.content.Context
import com.bytedance.ttgame.tob.framework.service.annotation.IService
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video

interface RecordFileManageService : IService {

    fun getTempDir(context: Context) : String

    fun getEditorDir(context: Context): String

    fun getArchiveDir(context: Context): String

    /**
     * 根据prefix生成文件名
     */
    fun generateFileName(prefix: String): String

    /**
     * 获取源视频
     */
    fun getTargetVideo(file: String): Video?

    /**
     * 获取录屏视频列表
     */
    fun getRecordVideos(fileType: Int, callback: RecordCallback<List<Video>>)

    /**
     * 删除录屏
     */
    fun deleteVideo(video: Video, callback: RecordCallback<Boolean>)

    companion object {
        const val fileTypeRecorded: Int = 1
        const val fileTypeEdited: Int = 2
    }
}
