/*
 * Lists, describes and deletes recorded MP4 videos, and resolves the folders they are stored in.
 * Listing and deletion run on the shared disk-IO executor and report through the RecordCallback
 * from that thread. The directory getters and getTargetVideo run on the caller's thread. Each
 * directory getter creates its folder on demand before returning the path, so listing never has to
 * check for a missing folder.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.content.Context

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.base.api.service.AbsLifecycleService
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors
import com.bytedance.ttgame.tob.common.host.framework.util.FileUtils
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService

import jaldalix.optional.screenrecord.VideoUtils
import jaldalix.optional.screenrecord.RecordPathProvider

import java.io.File
import java.util.Calendar

class RecordFileManageServiceImpl : AbsLifecycleService(), RecordFileManageService {
    override fun getRecordVideos(fileType: Int, callback: RecordCallback<List<Video>>) {
        // The callback below fires on the disk-IO thread, so callers that touch UI must switch
        // threads themselves.
        AppExecutors.getInstance().diskIO().execute {
            val context = ServiceManager.getService(ICoreDataService::class.java).appContext
            // type 1 lists archived recordings, any other type the editor output
            val fileList = if (fileType == RecordFileManageService.fileTypeRecorded) {
                VideoUtils.listVideoFiles(getArchiveDir(context))
            } else {
                VideoUtils.listVideoFiles(getEditorDir(context))
            }
            val videoList = ArrayList<Video>()
            fileList.forEach { file ->
                getTargetVideo(file.absolutePath)?.let {
                    videoList += it
                }
            }
            // Sorts by recordTime descending so the newest recording comes first; for times 300,
            // 100 and 200 the order becomes 300, 200, 100.
            videoList.sortWith(kotlin.Comparator { o1, o2 -> o2.recordTime.compareTo(o1.recordTime) })
            // The error argument is null on this path, and if no files are listed the callback
            // gets an empty list.
            callback.onResult(videoList, null)
        }
    }

    /**
     * Builds a Video synchronously from a path and returns null when nothing exists there.
     * Duration, time and display name come from VideoUtils, and the size in bytes comes from the
     * file itself.
     */
    override fun getTargetVideo(file: String): Video? {
        val videoFile = File(file)
        if (!videoFile.exists()) return null
        val duration = VideoUtils.getVideoDuration(videoFile)
        val recordTime = VideoUtils.getFileTime(videoFile)
        val name = VideoUtils.getFileDateText(videoFile)
        val videoPath = videoFile.absolutePath
        val fileSize = videoFile.length()
        return Video(recordTime, duration, videoPath, name, fileSize)
    }

    override fun deleteVideo(video: Video, callback: RecordCallback<Boolean>) {
        AppExecutors.getInstance().diskIO().execute {
            FileUtils.deleteFile(File(video.videoPath))
            // Invoked with true once the delete call returns, still on the disk-IO thread.
            callback.onResult(true, null)
        }
    }

    override fun getTempDir(context: Context): String {
        return makeSureExist(RecordPathProvider.getTempDirectory(context))
    }

    override fun getEditorDir(context: Context): String {
        return makeSureExist(RecordPathProvider.getEditorDirectory(context))
    }

    override fun getArchiveDir(context: Context): String {
        return makeSureExist(RecordPathProvider.getRecordDirectory(context))
    }

    /**
     * Creates the directory and any missing parents when it is absent, and returns the path
     * unchanged so the getters above can return it directly.
     */
    private fun makeSureExist(dirPath: String): String {
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dirPath
    }

    /**
     * Appends the current epoch time in milliseconds; prefix rec at 1700000000000 ms gives
     * rec_1700000000000.mp4.
     */
    override fun generateFileName(prefix: String): String {
        return "${prefix}_${Calendar.getInstance().time.time}.mp4"
    }

}
