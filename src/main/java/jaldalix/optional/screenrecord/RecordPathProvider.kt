/*
 * Builds the directory paths for recordings, editor output and temporary files, all under the
 * app's external DCIM files directory. Each method wraps the context, asks for that directory and
 * appends a fixed suffix. Only path strings are returned; nothing here creates the directories.
 */
package jaldalix.optional.screenrecord

import android.content.Context
import android.os.Environment
import com.volcengine.zeus.transform.ZeusTransformUtils

object RecordPathProvider {
    /**
     * If getExternalFilesDir yields null, toString turns it into the text null, and that text then
     * prefixes the suffix.
     */
    fun getRecordDirectory(context: Context): String {
        return (ZeusTransformUtils.wrapperContextForParams(
            context,
            Context::class.java,
            "jaldalix.plugin.screenrecord"
        ) as Context).getExternalFilesDir(Environment.DIRECTORY_DCIM)
            .toString() + "/g_screen_records"
    }

    fun getEditorDirectory(context: Context): String {
        return (ZeusTransformUtils.wrapperContextForParams(
            context,
            Context::class.java,
            "jaldalix.plugin.screenrecord"
        ) as Context).getExternalFilesDir(Environment.DIRECTORY_DCIM)
            .toString() + "/g_screen_records_editor"
    }

    /**
     * The temp path lies inside the recordings path, so any code that lists the recordings
     * directory also sees the temp folder.
     */
    fun getTempDirectory(context: Context): String {
        return (ZeusTransformUtils.wrapperContextForParams(
            context,
            Context::class.java,
            "jaldalix.plugin.screenrecord"
        ) as Context).getExternalFilesDir(Environment.DIRECTORY_DCIM)
            .toString() + "/g_screen_records/temp"
    }
}
