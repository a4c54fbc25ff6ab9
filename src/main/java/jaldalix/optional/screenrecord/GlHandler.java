/*
 * Runs GL work for a subclass through a command queue. The notify methods wrap an EGL context, a
 * frame or a release request in a command and send it to the handler, which routes each command
 * back into handleCmd and on to onGlInit, onFrameUpdate or onRelease. The EGL core that init
 * creates is the state these callbacks share. It is null until init succeeds and null again after
 * release, which is what isRelease reports, so init has to be queued before frames can be drawn.
 */
package jaldalix.optional.screenrecord;

import android.opengl.EGLContext;
import android.opengl.GLES20;

import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.gl.Frame;
import com.bytedance.ttgame.record.video.utils.AtomicHandler;
import com.bytedance.ttgame.record.video.utils.HandlerWrapper;
import com.bytedance.ttgame.record.video.utils.IHandler;
import com.bytedance.ttgame.record.video.utils.UlienLog;

public abstract class GlHandler {
    private static final String TAG = "GlHandler";
    protected static final int CMD_GL_INIT = 0x0;
    protected static final int CMD_FRAME_UPDATE = 0x1;
    protected static final int CMD_GL_RELEASE = 0x2;

    protected IHandler handler;
    protected EglCore eglCore;

    /**
     * A settings flag picks which handler implementation runs the queue. Both implementations
     * forward every command to this object's handleCmd.
     */
    public GlHandler(String tag) {
        if (SettingsManager.enableAtomicHandler) {
            handler = new AtomicHandler(tag) {
                @Override
                public boolean handleCmd(Cmd cmd) {
                    return GlHandler.this.handleCmd(cmd);
                }
            };
        } else {
            handler = new HandlerWrapper(tag) {
                @Override
                public boolean handleCmd(Cmd cmd) {
                    return GlHandler.this.handleCmd(cmd);
                }
            };
        }
    }

    public boolean isReady() {
        return handler != null && handler.isReady();
    }

    public void notifyGlInit(EGLContext eglContext) {
        handler.sendCmd(IHandler.Cmd.obtain(CMD_GL_INIT, eglContext));
    }

    public void notifyGlRelease() {
        UlienLog.d(TAG, "notifyGlRelease.");
        // Pending init and frame commands are dropped first, so the release does not wait behind
        // queued frames.
        handler.removeAllCmd();
        handler.sendCmd(IHandler.Cmd.obtain(CMD_GL_RELEASE));
    }

    public void notifyFrameUpdated(Frame frame) {
        // A null frame is ignored instead of being queued.
        if (frame != null) {
            handler.sendCmd(IHandler.Cmd.obtain(CMD_FRAME_UPDATE, frame));
        }
    }

    public boolean isRelease() {
        return eglCore == null;
    }

    public boolean handleCmd(IHandler.Cmd cmd) {
        switch (cmd.what) {
            case CMD_GL_INIT:
                onGlInit((EGLContext) cmd.obj);
                break;
            case CMD_FRAME_UPDATE:
                onFrameUpdate((Frame) cmd.obj);
                break;
            case CMD_GL_RELEASE:
                onRelease();
                break;
        }
        // Every command counts as handled, and an unknown code is silently ignored.
        return true;
    }

    public void onGlInit(EGLContext eglContext) {
        try {
            // A second init command keeps the existing core. If construction throws, the failure
            // is reported and logged, eglCore stays null, and isRelease keeps returning true.
            if (eglCore == null) {
                eglCore = new EglCore(eglContext, EglCore.FLAG_TRY_GLES3);
                MonitorConstants.sdkEvent("glInit")
                        .put("result", MonitorConstants.RESULT_SUCCESS)
                        .put("thread_name", Thread.currentThread().getName())
                        .flush();
            }
        } catch (Exception e) {
            MonitorConstants.sdkEvent("glInit")
                    .put("result", MonitorConstants.RESULT_FAILED)
                    .put("thread_name", Thread.currentThread().getName())
                    .put("message", e.getMessage())
                    .flush();
            UlienLog.e(TAG, e.getMessage(), e);
        }
    }

    public void onRelease() {
        MonitorConstants.sdkEvent("releaseGlHandler")
                .put("thread_name", Thread.currentThread().getName())
                .put("egl_core", eglCore != null)
                .flush();

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        // The queue is shut down last, after the EGL core it served has been released.
        handler.quitSafely();
    }

    public abstract void onFrameUpdate(Frame frame);

    public void drawBox(long index, int width) {
        final int blockSize = 50;

        // The box moves 4 pixels per index and wraps. With index 300 and width 1080, x = 1200 %
        // 1030 = 170. The width must exceed 50, because a width of exactly 50 makes the modulus
        // zero.
        int x = (int) ((index * 4) % (width - blockSize));
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(x, 0, blockSize * 2, blockSize * 2);
        GLES20.glClearColor(1.0f, 0.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The clear colour goes back to black and scissoring is switched off, so later clears on
        // this context cover the whole surface again.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }
}
