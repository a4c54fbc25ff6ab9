/*
 * Bridges a native audio capture layer to Java listeners. changeState(STATE_START) first makes
 * sure a 400 KB native-order direct buffer exists and has been passed to captureHook, then turns
 * capture on. Each notifyHandleByteBuffer call carries one frame's format and ids, and handleData
 * reads that frame from the shared buffer. AudioCallback listeners get the frame copied into a
 * reused byte array, while EncoderListener listeners get the rewound direct buffer itself.
 * Listeners are held in copy-on-write lists of weak references, and unhook releases the native
 * side and drops the buffer so the next start builds a new one.
 */
package com.bytedance.ttgame.audio;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.AudioLogger;
import jaldalix.optional.screenrecord.EncoderListener;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Native 层的音频 Hook 代码 */
public class NativeHacker {
  /**
   * Accepted by changeState; any other value makes it return -1 without calling native code.
   */
  public static final int STATE_START = 1;
  public static final int STATE_STOP = 2;
  /**
   * Every method here passes its arguments to PatchProxy.proxy with this field first, and when
   * that yields a non-null result, the method returns it and skips its own body.
   */
  public static ChangeQuickRedirect changeQuickRedirect;

  /**
   * Weak references mean registering does not keep a listener reachable, and copy-on-write lets
   * register and unregister run while a dispatch loop is iterating, without a lock.
   */
  private static List<WeakReference<AudioCallback>> sAudioCallbackList =
      new CopyOnWriteArrayList<>();
  private static List<WeakReference<EncoderListener>> sEncoderListenerList =
      new CopyOnWriteArrayList<>();

  /**
   * Scratch array shared by every AudioCallback. It only grows, to the largest frame seen so far,
   * so it can be longer than the current frame.
   */
  public static byte[] target;
  /**
   * Null until the first start and again after unhook. While set, it is the one buffer whose
   * address was given to captureHook.
   */
  public static ByteBuffer directByteBuffer;

  /* 最大音频 buffer 的大小，目前是 400K */
  private static int MAX_SIZE = 409600;

  /**
   * 关闭Hook
   *
   */
  public static void unhook() {
    // When the redirect handles the call, neither the native unhook nor the buffer reset happens.
    if (PatchProxy.proxy(
            new Object[0], null, changeQuickRedirect, true, "5a4657af87d80794834c254c637578a1")
        != null) {
      return;
    }

    // The native side is released before the reference is dropped, and the null makes
    // ensureJavaCapture allocate and hook a fresh buffer on the next start.
    captureUnhook();
    directByteBuffer = null;
  }

  /**
   * @param state native层捕获状态
   *     <p>1开启 2关闭
   * @return native 层的返回值，状态无效时为 -1
   */
  public static int changeState(int state) {
    PatchProxyResult proxyResult =
        PatchProxy.proxy(
            new Object[] {new Integer(state)},
            null,
            changeQuickRedirect,
            true,
            "5185d3d32fc32424c4782560d4f1d20f");
    if (proxyResult != null) {
      return (Integer) proxyResult.result;
    }
    // Stays -1 for any state other than 1 or 2.
    int result = -1;
    switch (state) {
      case STATE_START:
        // The buffer must exist and be hooked before capture is enabled, so the frames handleData
        // reads have somewhere to come from.
        ensureJavaCapture();
        result = captureData(true);
        break;
      case STATE_STOP:
        result = captureData(false);
        break;
    }

    return result;
  }

  /**
   * 处理native层通过jni回调的音频数据
   *
   * @param channels 声道个数
   * @param bytesPerSample 位宽
   * @param sampleCounts sampleCounts
   * @param audioFormat 采样格式
   * @return 始终返回 true
   */
  public static boolean notifyHandleByteBuffer(
      int sampleRate,
      int channels,
      int bytesPerSample,
      int sampleCounts,
      int audioFormat,
      long trackId,
      long userId) {
    PatchProxyResult proxyResult =
        PatchProxy.proxy(
            new Object[] {
              new Integer(sampleRate),
              new Integer(channels),
              new Integer(bytesPerSample),
              new Integer(sampleCounts),
              new Integer(audioFormat),
              new Long(trackId),
              new Long(userId)
            },
            null,
            changeQuickRedirect,
            true,
            "2bc1e2299382c77583b598954e8ddca7");
    if (proxyResult != null) {
      return (Boolean) proxyResult.result;
    }

    if (AudioHook.isDebug()) {
      AudioLogger.verboseMsg(
          "notifyHandleByteBuffer:"
              + sampleRate
              + ", sampleCounts:"
              + sampleCounts
              + ", channel:"
              + channels
              + " bitWdith:"
              + bytesPerSample
              + "audioFormat:"
              + audioFormat
              + ", trackId:"
              + trackId
              + ", userId:"
              + userId
              + "");
    }

    // javaProcess
    handleData(trackId, userId, sampleRate, channels, bytesPerSample, sampleCounts, audioFormat);

    // Returns true on every path except when the redirect supplies its own result.
    return true;
  }

  private static native void captureHook(ByteBuffer directByteBuffer);

  private static native void captureUnhook();

  private static native int captureData(boolean enable);

  /**
   * Synchronized so that two concurrent starts cannot both see null, allocate two buffers and hook
   * twice.
   */
  private static synchronized void ensureJavaCapture() {
    if (PatchProxy.proxy(
            new Object[0], null, changeQuickRedirect, true, "67fac29b98a3ad69907552793a1c0535")
        != null) {
      return;
    }
    if (directByteBuffer == null) {
      // Native byte order lets listeners read multi-byte samples from the buffer in host order.
      directByteBuffer = ByteBuffer.allocateDirect(MAX_SIZE).order(ByteOrder.nativeOrder());
      captureHook(directByteBuffer);
    }
  }

  private static void handleData(
      long trackId,
      long userId,
      int sampleRate,
      int channel,
      int bytesPerSample,
      int sampleCounts,
      int audioFormat) {
    if (PatchProxy.proxy(
            new Object[] {
              new Long(trackId),
              new Long(userId),
              new Integer(sampleRate),
              new Integer(channel),
              new Integer(bytesPerSample),
              new Integer(sampleCounts),
              new Integer(audioFormat)
            },
            null,
            changeQuickRedirect,
            true,
            "3c809c907cf003cb82c8002a80183b44")
        != null) {
      return;
    }
    // The copy into target is skipped entirely when no AudioCallback is registered.
    if (!sAudioCallbackList.isEmpty()) {
      // Frame size in bytes. For example, 480 samples × 2 channels × 2 bytes gives 1920. It must
      // not exceed MAX_SIZE (409600), or the get below throws BufferUnderflowException.
      int size = sampleCounts * channel * bytesPerSample;
      // A larger existing array is kept, so callbacks must size their reads from the parameters,
      // not from target.length.
      if (target == null || target.length < size) {
        target = new byte[size];
      }
      ((Buffer) directByteBuffer).rewind();
      directByteBuffer.get(target, 0, size);

      // A reference whose listener has been collected yields null and is skipped. Such entries
      // stay in the list until unregistered.
      for (int i = 0; i < sAudioCallbackList.size(); i++) {
        AudioCallback tempAudioCallback =
            (AudioCallback)
                ZeusTransformUtils.preCheckCast(
                    ((WeakReference<?>)
                            ZeusTransformUtils.preCheckCast(
                                sAudioCallbackList.get(i),
                                WeakReference.class,
                                "jaldalix.plugin.screenrecord"))
                        .get(),
                    AudioCallback.class,
                    "jaldalix.plugin.screenrecord");
        if (tempAudioCallback != null) {
          tempAudioCallback.onHandleData(
              trackId,
              userId,
              sampleRate,
              channel,
              bytesPerSample,
              sampleCounts,
              audioFormat,
              target);
        }
      }
    }
    if (!sEncoderListenerList.isEmpty()) {
      for (int i = 0; i < sEncoderListenerList.size(); i++) {
        EncoderListener encoderListener =
            (EncoderListener)
                ZeusTransformUtils.preCheckCast(
                    ((WeakReference<?>)
                            ZeusTransformUtils.preCheckCast(
                                sEncoderListenerList.get(i),
                                WeakReference.class,
                                "jaldalix.plugin.screenrecord"))
                        .get(),
                    EncoderListener.class,
                    "jaldalix.plugin.screenrecord");

        ((Buffer) directByteBuffer).rewind();

        if (encoderListener != null) {
          encoderListener.onEncodedData(
              trackId,
              userId,
              sampleRate,
              channel,
              bytesPerSample,
              sampleCounts,
              audioFormat,
              directByteBuffer);
        }
      }
    }
  }

  /**
   * Only EncoderListener entries are told about native errors. AudioCallback entries get nothing.
   */
  static void onNativeStateError(int state, int errorCode, String msg) {
    if (PatchProxy.proxy(
            new Object[] {new Integer(state), new Integer(errorCode), msg},
            null,
            changeQuickRedirect,
            true,
            "843f50c124e2ed749ae9d7564dc1f742")
        != null) {
      return;
    }
    if (AudioHook.isDebug()) {
      AudioLogger.verboseMsg(
          "onNativeStateError: state=" + state + ", errorCode=" + errorCode + ", msg=" + msg);
    }
    for (int i = 0; i < sEncoderListenerList.size(); i++) {
      EncoderListener encoderListener =
          (EncoderListener)
              ZeusTransformUtils.preCheckCast(
                  ((WeakReference<?>)
                          ZeusTransformUtils.preCheckCast(
                              sEncoderListenerList.get(i),
                              WeakReference.class,
                              "jaldalix.plugin.screenrecord"))
                      .get(),
                  EncoderListener.class,
                  "jaldalix.plugin.screenrecord");
      if (encoderListener != null) {
        encoderListener.onError(state, errorCode, msg);
      }
    }
  }

  // 是否支持音频捕获
  static native boolean native_supportAudioCapture();

  static native boolean initAudioManager();

  static native int initHookConfig(String configDir);

  static native void setHookDataAvailable(boolean state);

  static native void setLogLevel(int newLevel);

  static native int getGuardCount();

  static native boolean setGuardCount(int count);

  static native int enableHook(int aHookType, boolean aEnable);

  static native int forceDisableHook(int aHookType, boolean aDisable);

  static native boolean isHookEnable();

  /** 回调的数目 */
  public static int getAudioCallbackListSize() {
    PatchProxyResult proxyResult =
        PatchProxy.proxy(
            new Object[0], null, changeQuickRedirect, true, "12681df1f4975c7b9e26e765d0857cae");
    if (proxyResult != null) {
      return (Integer) proxyResult.result;
    }
    // Counts every entry, including references whose listener has already been collected.
    return sAudioCallbackList.size();
  }

  /**
   * 注册回调数据
   */
  public static void registerCallback(AudioCallback audioCallback) {
    if (PatchProxy.proxy(
            new Object[] {audioCallback},
            null,
            changeQuickRedirect,
            true,
            "7fdac840cdfada524155761f938bc9ae")
        != null) {
      return;
    }

    // The wrapped value is the one that is both compared by identity and stored. A null result
    // registers nothing.
    audioCallback =
        (AudioCallback)
            ZeusTransformUtils.wrapperContextForParams(
                audioCallback, AudioCallback.class, "jaldalix.plugin.screenrecord");
    if (audioCallback != null) {
      int index = -1;
      for (int i = 0; i < sAudioCallbackList.size(); i++) {
        if (ZeusTransformUtils.preCheckCast(
                ((WeakReference<?>)
                        ZeusTransformUtils.preCheckCast(
                            sAudioCallbackList.get(i),
                            WeakReference.class,
                            "jaldalix.plugin.screenrecord"))
                    .get(),
                AudioCallback.class,
                "jaldalix.plugin.screenrecord")
            == audioCallback) {
          index = i;
          break;
        }
      }
      // A listener that is already present is not added again, so each one gets at most one
      // delivery per frame.
      if (index == -1) {
        sAudioCallbackList.add(new WeakReference<>(audioCallback));
      }
    }
  }

  /**
   * 注册回调数据
   */
  public static void registerCallback(EncoderListener encoderListener) {
    if (PatchProxy.proxy(
            new Object[] {encoderListener},
            null,
            changeQuickRedirect,
            true,
            "39d0842fb8f125c95969cc72b4728d7e")
        != null) {
      return;
    }
    // Same flow as the AudioCallback overload: wrap, then compare by identity, then add only if
    // absent.
    encoderListener =
        (EncoderListener)
            ZeusTransformUtils.wrapperContextForParams(
                encoderListener, EncoderListener.class, "jaldalix.plugin.screenrecord");
    if (encoderListener != null) {
      int index = -1;
      for (int i = 0; i < sEncoderListenerList.size(); i++) {
        if (ZeusTransformUtils.preCheckCast(
                ((WeakReference<?>)
                        ZeusTransformUtils.preCheckCast(
                            sEncoderListenerList.get(i),
                            WeakReference.class,
                            "jaldalix.plugin.screenrecord"))
                    .get(),
                EncoderListener.class,
                "jaldalix.plugin.screenrecord")
            == encoderListener) {
          index = i;
          break;
        }
      }
      if (index == -1) {
        sEncoderListenerList.add(new WeakReference<>(encoderListener));
      }
    }
  }

  /**
   * 移除回调
   */
  public static boolean unregisterCallback(AudioCallback audioCallback) {
    PatchProxyResult proxyResult =
        PatchProxy.proxy(
            new Object[] {audioCallback},
            null,
            changeQuickRedirect,
            true,
            "710399bf61fd960a555fc2c96aac033f");
    if (proxyResult != null) {
      return (Boolean) proxyResult.result;
    }

    boolean result = false;
    audioCallback =
        (AudioCallback)
            ZeusTransformUtils.wrapperContextForParams(
                audioCallback, AudioCallback.class, "jaldalix.plugin.screenrecord");
    if (audioCallback != null) {
      int index = -1;
      for (int i = 0; i < sAudioCallbackList.size(); i++) {
        if (ZeusTransformUtils.preCheckCast(
                ((WeakReference<?>)
                        ZeusTransformUtils.preCheckCast(
                            sAudioCallbackList.get(i),
                            WeakReference.class,
                            "jaldalix.plugin.screenrecord"))
                    .get(),
                AudioCallback.class,
                "jaldalix.plugin.screenrecord")
            == audioCallback) {
          index = i;
          break;
        }
      }

      // Only the first identical entry is removed. A null or unknown listener returns false.
      if (index >= 0) {
        sAudioCallbackList.remove(index);
        result = true;
      }
    }

    return result;
  }

  /**
   * Mirror of the AudioCallback removal. It returns true only when an identical EncoderListener
   * entry was found and removed.
   */
  public static boolean unregisterCallback(EncoderListener encoderListener) {
    PatchProxyResult proxyResult =
        PatchProxy.proxy(
            new Object[] {encoderListener},
            null,
            changeQuickRedirect,
            true,
            "36ce7001d31ab75fef48ba6775f500bd");
    if (proxyResult != null) {
      return (Boolean) proxyResult.result;
    }
    boolean result = false;
    encoderListener =
        (EncoderListener)
            ZeusTransformUtils.wrapperContextForParams(
                encoderListener, EncoderListener.class, "jaldalix.plugin.screenrecord");
    if (encoderListener != null) {
      int index = -1;
      for (int i = 0; i < sEncoderListenerList.size(); i++) {
        if (ZeusTransformUtils.preCheckCast(
                ((WeakReference<?>)
                        ZeusTransformUtils.preCheckCast(
                            sEncoderListenerList.get(i),
                            WeakReference.class,
                            "jaldalix.plugin.screenrecord"))
                    .get(),
                EncoderListener.class,
                "jaldalix.plugin.screenrecord")
            == encoderListener) {
          index = i;
          break;
        }
      }

      if (index >= 0) {
        sEncoderListenerList.remove(index);
        result = true;
      }
    }
    return result;
  }
}
