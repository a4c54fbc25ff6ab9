/*
 * Runs an audio encoder on its own HandlerThread. onConfigured creates the thread and queues a
 * prepare step, onFrame queues each accepted AudioBuffer, and onRecordingChanged queues a stop, so
 * subclasses get onStartEncoder, encodeFrame and onStopEncoder one at a time on that thread. The
 * volatile state field is read on caller threads without the lock and decides which calls are
 * accepted. Results and errors go through MainThreadCallback, which moves them to the main thread
 * and reports the finish only once. A configure is accepted only from STOPPED or ERROR, so an
 * encoder whose work thread failed can be configured again.
 */
package jaldalix.optional.screenrecord;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseEncoder implements AudioCaptureListener {
  public static final String TAG = "BaseEncoder";
  /**
   * Message codes for EncoderHandler; each one maps to one abstract hook that runs on the work
   * thread.
   */
  protected static final int MSG_PREPARE = 1;
  protected static final int MSG_STOP = 2;
  protected static final int MSG_ENCODE = 3;
  public static ChangeQuickRedirect changeQuickRedirect;

  /**
   * Assigned with workThread in onConfigured before state becomes PREPARE, so a thread that sees
   * PREPARE or ENCODING in onFrame also finds a non-null handler.
   */
  protected Handler workHandler;
  protected HandlerThread workThread;
  /**
   * A MainThreadCallback once configured and null before that, which makes the notify methods do
   * nothing until onConfigured has run.
   */
  protected EncoderCallback callback;
  protected AudioEncoderConfig config;
  protected boolean autoStart = true;

  /**
   * Read without the lock by onFrame and the isPrepared checks. With the enum order, isPrepared
   * holds for PREPARE, ENCODING and STOPPING, and isEncoding only for ENCODING and STOPPING.
   */
  protected volatile EncoderState state = EncoderState.STOPPED;

  public boolean isPrepared() {
    // When PatchProxy.proxy returns a result, that value is used instead of the body below; the
    // same guard opens most methods in this class.
    PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "70f89d588a37aa7963ea65ae8fa051fa");
    if (result != null) {
      return (Boolean) result.result;
    }
    return state.compareTo(EncoderState.PREPARE) >= 0;
  }

  public boolean isEncoding() {
    PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "8e5262b4a82f5b18b50b53b167bc0d12");
    if (result != null) {
      return (Boolean) result.result;
    }
    return state.compareTo(EncoderState.ENCODING) >= 0;
  }

  @Override // jaldalix.optional.screenrecord.AudioCaptureListener
  public synchronized void onConfigured(AudioEncoderConfig config, EncoderCallback callback) {
    if (PatchProxy.proxy(new Object[]{config, callback}, this, changeQuickRedirect, false, "8fccbee5dc2ac4cdfa41ba601724726d") != null) {
      return;
    }
    EncoderCallback wrappedCallback = (EncoderCallback) ZeusTransformUtils.wrapperContextForParams(callback, EncoderCallback.class, "jaldalix.plugin.screenrecord");
    // Only ERROR and STOPPED are below PREPARE. A repeat call while prepared, encoding or stopping
    // is ignored, so the first config and callback stay in force.
    if (state.compareTo(EncoderState.PREPARE) < 0) {
      Logger.d(TAG, "prepare() called with: config = [" + config + "], callback = [" + wrappedCallback + "]");
      this.config = config;
      // Every notification from the work thread passes through this wrapper, so the caller's
      // callback runs on the main thread.
      this.callback = new MainThreadCallback(this, wrappedCallback);
      this.workThread = new HandlerThread(getClass().getSimpleName() + "-HandlerThread");
      // An exception thrown by a hook ends the work thread. The handler sets ERROR, so isPrepared
      // turns false and onFrame recycles new frames, then reports code 130010, which through
      // MainThreadCallback also sends a failed finish.
      this.workThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override // java.lang.Thread.UncaughtExceptionHandler
        public void uncaughtException(Thread t, Throwable e) {
          if (PatchProxy.proxy(new Object[]{t, e}, this, changeQuickRedirect, false, "b97a64e4774e79cc17d967c9075d21f0") != null) {
            return;
          }
          e.printStackTrace();
          Logger.e(BaseEncoder.TAG, t.getName() + " mEncoderThread error: ", e);
          BaseEncoder.this.state = EncoderState.ERROR;
          BaseEncoder.this.notifyError(130010, e.getMessage());
        }
      });
      this.workThread.start();
      // HandlerThread.getLooper waits until the started thread has created its Looper, which is
      // why start must come first.
      this.workHandler = new EncoderHandler(this.workThread.getLooper());
      // PREPARE is set before MSG_PREPARE is queued, so it cannot overwrite the state that
      // onStartEncoder sets on the work thread. onStartEncoder runs first there, ahead of any frames.
      this.state = EncoderState.PREPARE;
      this.workHandler.sendEmptyMessage(MSG_PREPARE);
    }
  }

  @Override // jaldalix.optional.screenrecord.AudioCaptureListener
  public final synchronized void onRecordingChanged(boolean clearPendingTask) {
    if (PatchProxy.proxy(new Object[]{new Byte(clearPendingTask ? (byte) 1 : 0)}, this, changeQuickRedirect, false, "effd5ed6d503117316be45857bc16748") != null) {
      return;
    }
    Logger.d(TAG, "stop() called, immediately: " + clearPendingTask + ", state=" + this.state);
    // Stop is queued only from PREPARE or ENCODING; from STOPPING, STOPPED or ERROR the call does
    // nothing.
    if (this.state == EncoderState.PREPARE || this.state == EncoderState.ENCODING) {
      // STOPPING is set before the message is queued, so onFrame starts recycling new frames at
      // once instead of queuing them behind the stop.
      this.state = EncoderState.STOPPING;
      if (this.workHandler != null) {
        // Clearing drops every queued message, including frames not yet encoded and a prepare that
        // has not run, so the stop is handled next.
        if (clearPendingTask) {
          this.workHandler.removeCallbacksAndMessages(null);
        }
        this.workHandler.sendMessage(this.workHandler.obtainMessage(MSG_STOP));
      }
    }
  }

  public final void notifyFinished(boolean succ, String path) {
    if (PatchProxy.proxy(new Object[]{new Byte(succ ? (byte) 1 : 0), path}, this, changeQuickRedirect, false, "10560b63a935c2ce03f97a9acd0979d2") != null) {
      return;
    }
    // Called from the work thread or the capture side; MainThreadCallback decides where the
    // delegate actually runs.
    if (this.callback != null) {
      this.callback.onFinished(succ, path);
    }
  }

  public final void notifyError(int errorCode, String message) {
    if (PatchProxy.proxy(new Object[]{new Integer(errorCode), message}, this, changeQuickRedirect, false, "5affd8f5e87185c9704b2d4e0ce298d1") != null) {
      return;
    }
    if (this.callback != null) {
      this.callback.onError(errorCode, message);
    }
  }

  public final void notifyInfo(int type, Object message) {
    if (PatchProxy.proxy(new Object[]{new Integer(type), message}, this, changeQuickRedirect, false, "5de03dd6145f47339bd2c3d8f49f1640") != null) {
      return;
    }
    if (this.callback != null) {
      this.callback.onInfo(type, message);
    }
  }

  /**
   * A frame is queued only when the encoder is prepared and not stopping, and encodeFrame then
   * receives it on the work thread. A frame that is not queued is handed back through
   * AudioBuffer.recycle.
   */
  @Override // jaldalix.optional.screenrecord.AudioCaptureListener
  public final void onFrame(AudioBuffer data) {
    if (PatchProxy.proxy(new Object[]{data}, this, changeQuickRedirect, false, "f0c7bec43ea32791c0127539482d6755") != null) {
      return;
    }
    // The check and the send happen without the lock. A frame queued before a stop still reaches
    // encodeFrame, unless the stop cleared pending tasks.
    if (this.state == EncoderState.PREPARE || this.state == EncoderState.ENCODING) {
      this.workHandler.obtainMessage(MSG_ENCODE, data).sendToTarget();
      return;
    }
    AudioBuffer.recycle(data);
    Logger.d(TAG, "encode: drop audio, not call prepare or has been stop");
  }

  // The following run on the encoder thread
  public abstract void encodeFrame(AudioBuffer data);

  public abstract void onStartEncoder();

  public abstract void onStopEncoder();

  public class EncoderHandler extends Handler {
    public static ChangeQuickRedirect changeQuickRedirect;

    public EncoderHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      if (PatchProxy.proxy(new Object[]{msg}, this, changeQuickRedirect, false, "43f5ab936f3cb3978d162952b36fbc03") != null) {
        return;
      }
      // The Looper handles one message at a time in queue order, so the hooks never overlap and
      // frames reach encodeFrame in the order onFrame queued them; unknown codes are ignored.
      switch (msg.what) {
        case MSG_PREPARE:
          BaseEncoder.this.onStartEncoder();
          return;
        case MSG_STOP:
          BaseEncoder.this.onStopEncoder();
          return;
        case MSG_ENCODE:
          // msg.obj is the AudioBuffer that onFrame attached to the MSG_ENCODE message.
          BaseEncoder.this.encodeFrame((AudioBuffer) ZeusTransformUtils.preCheckCast(msg.obj, AudioBuffer.class, "jaldalix.plugin.screenrecord"));
          return;
        default:
          return;
      }
    }
  }

  /**
   * Runs each event on the main thread: inline when the caller is already there, otherwise posted
   * to a Handler bound to the main Looper.
   */
  public static class MainThreadCallback implements EncoderCallback {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Claimed by the first onFinished, including the one that onError triggers, so any later
     * finish is dropped.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final EncoderCallback delegate;
    private final Handler mMainHandler;
    private final WeakReference<BaseEncoder> encoderRef;

    public MainThreadCallback(BaseEncoder encoder, EncoderCallback callback) {
      this.delegate = (EncoderCallback) ZeusTransformUtils.wrapperContextForParams(callback, EncoderCallback.class, "jaldalix.plugin.screenrecord");
      this.encoderRef = new WeakReference<>(encoder);
      this.mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override // jaldalix.optional.screenrecord.EncoderCallback
    public void onFinished(boolean success, String outFile) {
      if (PatchProxy.proxy(new Object[]{new Byte(success ? (byte) 1 : 0), outFile}, this, changeQuickRedirect, false, "8110e0d2617ae6d47b213dddc5b812b7") != null) {
        return;
      }
      // Delivered at most once
      if (this.finished.compareAndSet(false, true) && this.delegate != null) {
        if (isMainThread()) {
          this.delegate.onFinished(success, outFile);
        } else {
          // success and outFile are captured by the Runnable, and the delegate is called on a
          // later turn of the main loop.
          this.mMainHandler.post(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
              if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "372268279373c0e38d077c6c54fcb9ed") != null) {
                return;
              }
              MainThreadCallback.this.delegate.onFinished(success, outFile);
            }
          });
        }
      }
    }

    @Override // jaldalix.optional.screenrecord.EncoderCallback
    public void onError(int errorCode, String message) {
      if (PatchProxy.proxy(new Object[]{new Integer(errorCode), message}, this, changeQuickRedirect, false, "3d81abead7785ce8f6fec79f081dd9fc") != null) {
        return;
      }
      if (this.delegate != null) {
        if (isMainThread()) {
          this.delegate.onError(errorCode, message);
        } else {
          this.mMainHandler.post(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
              if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "c5f62f7d720c0adfdc686a39f9a4f5c3") != null) {
                return;
              }
              MainThreadCallback.this.delegate.onError(errorCode, message);
            }
          });
        }
      }
      // Each error is followed by a failed finish with an empty path. The finished flag then drops
      // any later finish, so after an error the caller never sees a success.
      onFinished(false, "");
    }

    @Override // jaldalix.optional.screenrecord.EncoderCallback
    public void onInfo(int type, Object message) {
      if (PatchProxy.proxy(new Object[]{new Integer(type), message}, this, changeQuickRedirect, false, "6ed48688cca7e19348783b9dc70b5fff") != null) {
        return;
      }
      if (this.delegate != null) {
        if (isMainThread()) {
          this.delegate.onInfo(type, message);
        } else {
          this.mMainHandler.post(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
              if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "0c16e5988ee4f541f38a9ec748d48e4a") != null) {
                return;
              }
              MainThreadCallback.this.delegate.onInfo(type, message);
            }
          });
        }
      }
    }

    boolean isMainThread() {
      PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "fc8be6526b16e7a9fa626fbac0f19d1d");
      if (result != null) {
        return (Boolean) result.result;
      }
      // Compares the current thread with the main Looper's thread, so it answers correctly on
      // threads that have no Looper of their own.
      return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }
  }

  /**
   * The declaration order defines the state comparisons, so inserting or reordering constants
   * changes isPrepared and isEncoding.
   */
  public enum EncoderState {
    ERROR, STOPPED, PREPARE, ENCODING, STOPPING;
    public static ChangeQuickRedirect changeQuickRedirect;
  }
}
