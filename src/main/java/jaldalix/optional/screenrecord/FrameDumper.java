/*
 * Captures the pixels of the EGL draw surface that is current on the calling thread and saves them
 * as a PNG, and builds file paths under the app's external pictures directory. dumpFrame reads the
 * size and pixels from whatever EGL display, surface and GL context are bound, so it must run on a
 * thread where they are current. getPicturePath returns a path that can be passed to dumpFrame.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.Environment;

import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class FrameDumper {
    private static final String TAG = "DumpUtils";
    /**
     * Each method passes its arguments to PatchProxy.proxy with this field, and a non-null proxy
     * result makes that method return early.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    // Dumps pixels of the currently bound GLES Surface to a png file.
    public static void dumpFrame(String path) {
        if (PatchProxy.proxy(new Object[]{path}, null, changeQuickRedirect, true,
                "4077d009a9440b0727bb5b62108b604c") != null) {
            return;
        }
        if (path == null) {
            return;
        }
        UlienLog.d(TAG, "dump frame:" + path);
        File file = new File(path);
        // An existing file is removed first, so if the image cannot be written, the old image is
        // not left at this path.
        if (file.exists()) {
            file.delete();
        }

        // read pixels
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        // One-element buffer reused for every query below; each result is read from index 0 before
        // the next query overwrites it.
        IntBuffer buffer = IntBuffer.allocate(1);
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, buffer.array(), 0);
        int width = buffer.get(0);
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, buffer.array(), 0);
        int height = buffer.get(0);

        // Four bytes per RGBA pixel, so a 1280 by 720 surface needs 1280 * 720 * 4 = 3,686,400
        // bytes.
        ByteBuffer pixBuf = ByteBuffer.allocateDirect(width * height * 4);
        pixBuf.order(ByteOrder.LITTLE_ENDIAN);
        // The implementation's preferred read format and type are only logged. The read below
        // requests RGBA unsigned bytes, a combination every GLES implementation must accept.
        GLES30.glGetIntegerv(GLES30.GL_IMPLEMENTATION_COLOR_READ_FORMAT, buffer);
        int format = buffer.get(0);
        GLES30.glGetIntegerv(GLES30.GL_IMPLEMENTATION_COLOR_READ_TYPE, buffer);
        int type = buffer.get(0);
        UlienLog.d(TAG, "format: 0x" + Integer.toHexString(format) + ", type: 0x" +
                Integer.toHexString(type));
        GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixBuf);
        GlErrorChecker.checkGlError("glReadPixels");
        // The position is reset to zero so the bitmap copy starts from the first pixel.
        pixBuf.rewind();

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // ARGB_8888 bitmaps hold each pixel as R, G, B, A bytes in memory, the same order as
            // the GL read, so the bytes copy across without conversion.
            bmp.copyPixelsFromBuffer(pixBuf);
            // GL reads rows bottom-up, so the bitmap is flipped to put the top row first.
            Matrix flip = new Matrix();
            flip.preScale(1f, -1f);
            final Bitmap upright = Bitmap.createBitmap(bmp, 0, 0, width, height, flip, false);
            // PNG is lossless, so the quality value 90 does not change the output.
            upright.compress(Bitmap.CompressFormat.PNG, 90, bos);
            UlienLog.d(TAG, "saveFrame: " + path);
            upright.recycle();
            bmp.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Returns the path of a file in the external pictures directory, or the directory itself
    // when no file name is given.
    public static String getPicturePath(Context context, String filename) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, filename}, null, changeQuickRedirect, true,
                "41e379852a19e687da4c49467186d280");
        if (result != null) {
            return (String) result.result;
        }
        File file;
        // A null wrapped context, or no external pictures directory, makes the method return null.
        Context wrapContext = (Context) ZeusTransformUtils.wrapperContextForParams(context,
                Context.class, "jaldalix.plugin.screenrecord");
        if (wrapContext != null) {
            file = wrapContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (file == null) {
                return null;
            }
            // A null or empty name returns the directory path. Otherwise the name is appended
            // after a slash, so "shot.png" becomes the pictures directory followed by "/shot.png".
            return filename==null||filename.isEmpty()?file.getAbsolutePath():file.getAbsolutePath() + "/" + filename;
        }
        return null;
    }
}
