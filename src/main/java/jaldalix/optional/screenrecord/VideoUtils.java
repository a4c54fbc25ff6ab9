/*
 * Works with recorded video files. It reads a clip's length in milliseconds, either blocking
 * through getVideoDuration or through getDurationAsync, which runs that read on the disk executor
 * and posts the value to the main thread. It also lists mp4 files in a folder and formats
 * durations and file times. File times come from a millisecond timestamp in the file name:
 * parseDate extracts it, getFileTime uses it directly and getFileDateText uses it through
 * formatFileDate. Each method first offers its arguments to PatchProxy and returns the patch
 * result when there is one.
 */
package jaldalix.optional.screenrecord;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoUtils {

    private static final String TAG = "Record.VideoUtils";

    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Single-method callback; getDurationAsync invokes it once on the main thread with the
     * duration in milliseconds, or 0 when the length is unknown.
     */
    public interface ResultCallback<T> {
        void onResult(T result);
    }

    private static final long MILLIS_PER_SECOND = 1000;

    /**
     * The callback is wrapped by ZeusTransformUtils.wrapperContextForParams, and the wrapped
     * instance is the one called. The file is read off the main thread because getVideoDuration
     * blocks while the retriever or MediaPlayer.prepare() reads the file.
     */
    public static void getDurationAsync(final File file, final ResultCallback<Long> callback) {
        if (PatchProxy.proxy(new Object[]{file, callback}, null, changeQuickRedirect, true, "864ed6033542dbe340f2617fb54b850b") != null) {
            return;
        }
        final ResultCallback<Long> wrappedCallback = (ResultCallback) ZeusTransformUtils.wrapperContextForParams(callback, ResultCallback.class, "jaldalix.plugin.screenrecord");
        // Reads the duration on the disk thread and delivers it on the main thread.
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            public void run() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "55eafb247999dcbeffc1b3f5f1b5b005") != null) {
                    return;
                }
                final long duration = getVideoDuration(file);
                AppExecutors.getInstance().mainThread().execute(new Runnable() {
                    public static ChangeQuickRedirect changeQuickRedirect;

                    public void run() {
                        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "e719b9513a13c54a5c9a1bae6bfda265") != null) {
                            return;
                        }
                        wrappedCallback.onResult(duration);
                    }
                });
            }
        });
    }

    /**
     * Returns the length in milliseconds, or 0 when the file is missing, empty or unreadable. It
     * tries MediaMetadataRetriever on the file descriptor first and MediaPlayer second.
     */
    public static long getVideoDuration(File file) {
        long duration = 0;
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{file}, null, changeQuickRedirect, true, "e5f634f11b588f612ade975c65db3577");
        if (patchResult != null) {
            return (Long) patchResult.result;
        } else if (!file.exists() || file.length() == 0) {
            return 0;
        } else {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String durationStr;
                // Try-with-resources closes the stream and the finally block releases the
                // retriever, so both are freed even if setDataSource or extractMetadata throws.
                try (FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
                    retriever.setDataSource(in.getFD());
                    durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    retriever.release();
                }
                if (!TextUtils.isEmpty(durationStr)) {
                    // Non-numeric text makes Long.parseLong throw NumberFormatException, a
                    // RuntimeException, which sends control to the MediaPlayer attempt in the
                    // catch block.
                    duration = Long.parseLong(durationStr);
                } else {
                    duration = 0;
                }
                // Falls back to MediaPlayer when the metadata has no usable duration.
                if (TextUtils.isEmpty(durationStr) || duration <= 0) {
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(file.getAbsolutePath());
                        // prepare() is synchronous and must finish before getDuration can report a
                        // value.
                        mediaPlayer.prepare();
                        duration = mediaPlayer.getDuration();
                    } finally {
                        mediaPlayer.release();
                    }
                }
            } catch (RuntimeException | IOException e) {
                MediaPlayer mediaPlayer = null;
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                    mediaPlayer.prepare();
                    duration = mediaPlayer.getDuration();
                } catch (RuntimeException | IOException e2) {
                    ALogger.e(TAG, "getVideoDuration", e2);
                } finally {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                }
            }
            // MediaPlayer.getDuration returns -1 when no duration is available; this clamp turns
            // that and any other non-positive value into 0.
            if (duration <= 0) {
                return 0;
            }
            return duration;
        }
    }

    /**
     * Returns null for a missing file and "unknown" when the name has no parsable timestamp.
     * Otherwise it returns the timestamp as yyyy/MM/dd HH:mm in the device's default time zone.
     */
    public static String getFileDateText(File file) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{file}, null, changeQuickRedirect, true, "a2d531a589941d7bd1af5bbc97c2305d");
        if (patchResult != null) {
            return (String) patchResult.result;
        } else if (!file.exists()) {
            return null;
        } else {
            String time = formatFileDate(file.getName());
            if (time == null) {
                time = "unknown";
            }
            return time;
        }
    }

    /**
     * Prefers the timestamp in the file name and falls back to lastModified(). Both are epoch
     * milliseconds, so values from either path can be compared. A missing file gives 0.
     */
    public static long getFileTime(File file) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{file}, null, changeQuickRedirect, true, "b9c4b8938fdacf87e5878802ba3dca08");
        if (patchResult != null) {
            return (Long) patchResult.result;
        } else if (!file.exists()) {
            return 0;
        } else {
            Date date = parseDate(file.getName());
            if (date == null) {
                return file.lastModified();
            }
            return date.getTime();
        }
    }

    /**
     * Does not recurse: only regular files directly in dir whose names end with "mp4" are kept,
     * matched case-sensitively and with no dot required, in the order listFiles returns them. An
     * empty or missing dir, or a path listFiles cannot read, yields a new empty list.
     */
    public static List<File> listVideoFiles(String dir) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{dir}, null, changeQuickRedirect, true, "a62c9256c778e4d6732e9cefef28b6d2");
        if (patchResult != null) {
            return (List) patchResult.result;
        } else if (TextUtils.isEmpty(dir)) {
            return new ArrayList();
        } else {
            File file = new File(dir);
            if (!file.exists()) {
                return new ArrayList();
            }
            File[] files = file.listFiles();
            if (files == null) {
                return new ArrayList();
            }
            ArrayList<File> result = new ArrayList<>();
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith("mp4")) {
                    String absolutePath = f.getAbsolutePath();
                    // Rebuilding from the absolute path makes every returned File absolute.
                    result.add(new File(absolutePath));
                }
            }
            return result;
        }
    }

    /**
     * Formats milliseconds as MM:SS without rolling minutes into hours. For example, 65000 gives
     * "01:05", and 3723000 gives 3723 seconds, that is 62 minutes and 3 seconds, shown as "62:03".
     * Integer division drops partial seconds.
     */
    public static String formatDuration(long time) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{new Long(time)}, null, changeQuickRedirect, true, "435a4112a69304044dc77dbbe6d8c369");
        if (patchResult != null) {
            return (String) patchResult.result;
        }
        long second = time / 1000;
        long minute = second / 60;
        long secondOfMinute = second % 60;
        StringBuilder sb = new StringBuilder();
        sb.append(minute < 10 ? "0" + minute : Long.valueOf(minute));
        sb.append(":");
        sb.append(secondOfMinute < 10 ? "0" + secondOfMinute : Long.valueOf(secondOfMinute));
        return sb.toString();
    }

    private static String formatFileDate(String name) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{name}, null, changeQuickRedirect, true, "bcc98f135b0e17d0299e34c8e2b4aa32");
        if (patchResult != null) {
            return (String) patchResult.result;
        }
        // A fresh SimpleDateFormat is created on each call, so no instance of this non-thread-safe
        // class is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
        Date date = parseDate(name);
        if (date != null) {
            return sdf.format(date);
        }
        return null;
    }

    // The file name carries a millisecond timestamp between the last '_' and the first '.'.
    private static Date parseDate(String name) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{name}, null, changeQuickRedirect, true, "69c99214d39819df69a2886d6a86bf7c");
        if (patchResult != null) {
            return (Date) patchResult.result;
        }
        try {
            // For "rec_123.mp4" the substring is "123", giving Date(123); a name with no '_'
            // starts at index 0. With no '.', or with the first '.' before the last '_', substring
            // throws, and the catch turns that into a logged null.
            return new Date(Long.parseLong(name.substring(name.lastIndexOf("_") + 1, name.indexOf("."))));
        } catch (Exception e) {
            ALogger.e(TAG, "parseDate: " + name, e);
            return null;
        }
    }
}
