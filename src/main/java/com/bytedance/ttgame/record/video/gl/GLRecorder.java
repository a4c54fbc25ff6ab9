/*
 * Records game frames to a video file. Texture updates arrive on the caller's thread, are
 * timestamped and are handed to the H handler thread. When that thread first reports ready it
 * creates the muxer and encoder, then draws each frame onto the encoder's input surface and drains
 * the encoder. Events and errors come back over the event bus through one static dispatcher to the
 * last recorder whose EGL context was created. recordResult is both the session accumulator and
 * the isRecording flag: it is created with the EGL context and cleared once the capture result is
 * delivered.
 */
package com.bytedance.ttgame.record.video.gl;

import android.opengl.EGLContext;
import android.os.SystemClock;

import com.bytedance.ttgame.record.video.CaptureConfig;
import com.bytedance.ttgame.record.video.CaptureGlobalManager;
import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.record.video.RecordResult;
import com.bytedance.ttgame.record.video.codec.IVideoEncoderCore;
import com.bytedance.ttgame.record.video.codec.Quality;
import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;
import com.bytedance.ttgame.record.video.utils.IHandler;
import com.bytedance.ttgame.record.video.utils.UlienLog;

import jaldalix.optional.screenrecord.CodecUtils;
import jaldalix.optional.screenrecord.EglWindowSurface;
import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.Clock;
import jaldalix.optional.screenrecord.GlRenderer;
import jaldalix.optional.screenrecord.MediaMuxerWrapper;
import jaldalix.optional.screenrecord.MonitorConstants;
import jaldalix.optional.screenrecord.GlHandler;
import jaldalix.optional.screenrecord.SizedRenderBase;
import jaldalix.optional.screenrecord.TextureFrame;
import jaldalix.optional.screenrecord.VideoTrackSource;

import java.lang.ref.WeakReference;

/**
 * EGL线程划分，录制包含编码线程
 * H 为视频编码线程，专门负责视频编码
 */
public class GLRecorder extends GlRenderer {
  private static final String TAG = "GLRecorder";

  /**
   * Static, so all recorders share one subscriber; bindRecorder replaces its target, and only the
   * most recently bound recorder receives bus events.
   */
  private final static EventDispatcher DISPATCHER = new EventDispatcher();

  /**
   * Without a factory, createMuxer falls back to a VideoTrackSource.
   */
  public GLRecorder(Config config, Listener listener) {
    super("Ulien_GL_Recorder_Thread");
    this.config = config;
    this.listener = listener;
  }

  private Config config;
  private Listener listener;

  private MediaMuxerWrapper muxer;
  private IVideoEncoderCore encoderCore;
  private RecordResult recordResult;
  private MediaMuxerWrapper.MuxerWrapperFactory muxerFactory;

  public GLRecorder(
      Config config,
      Listener listener,
      MediaMuxerWrapper.MuxerWrapperFactory factory) {
    super("Ulien_GL_Recorder_Thread");
    this.config = config;
    this.listener = listener;
    this.muxerFactory = factory;
  }

  /**
   * Set by the first frame accepted after the handler is ready, so only that frame carries a
   * boot-clock extra timestamp; it is never reset.
   */
  private boolean isFirstFrame = false;

  @Override
  public void onEglContextCreated(EGLContext eglContext, int width, int height, int rotation) {
    EventBus.getInstance().subscribe(DISPATCHER, UlienRecordEvent.class);
    EventBus.getInstance().subscribe(DISPATCHER, UlienRecordError.class);
    DISPATCHER.bindRecorder(this);

    super.onEglContextCreated(eglContext, width, height, rotation);

    // A fresh result marks the recorder as recording until dispatchEvent hands it to the listener.
    recordResult = new RecordResult();
  }

  @Override
  public void onTextureUpdated(int texture, int width, int height, int rotation) {
    if (eglContext == null) {
      UlienLog.e(TAG, "eglShareContext is null");
      return;
    }

    // Frames are dropped until the handler thread reports ready; the first ready call also starts
    // GL and encoder setup.
    if (checkReadyAndStart(eglContext)) {
      // -1 marks frames that carry no extra timestamp.
      long extraTimestamp = -1;
      long timeNs = Clock.elapsedSinceStartNanos();
      // The PTS uses Clock's start-relative time, while the extra timestamp uses
      // elapsedRealtimeNanos, so the two are on different bases.
      CaptureGlobalManager.recordLastVideoCapturedFramePTS(timeNs);
      if (!isFirstFrame) {
        isFirstFrame = true;
        extraTimestamp = SystemClock.elapsedRealtimeNanos();
      }
      TextureFrame frame = TextureFrame.obtain(texture, width, height, rotation, timeNs);
      frame.timestampNs = timeNs;
      frame.extraTimestampNs = extraTimestamp;
      // The handler thread draws the frame and returns it to the TextureFrame pool.
      glHandler.notifyFrameUpdated(frame);
    }
  }

  /**
   * Creates the handler lazily. On the first call that finds it ready, it queues GL init and then
   * encoder creation, and glInitialized keeps them from being queued twice.
   */
  private boolean checkReadyAndStart(EGLContext eglShareContext) {
    if (glHandler == null) {
      glHandler = new H(this);
    }
    boolean isReady = glHandler.isReady();
    if (isReady && !glInitialized) {
      glInitialized = true;
      glHandler.notifyGlInit(eglShareContext);
      ((H) glHandler).notifyCreateVideoEncoder(captureWidth, captureHeight, captureRotation,
          config.getFilePath());
    }
    return isReady;
  }

  /**
   * True from EGL context creation until the capture result is delivered.
   */
  public boolean isRecording() {
    return recordResult != null;
  }

  public Config getConfig() {
    return config;
  }

  /**
   * Runs for each bus event. Each event is first logged into the open result. The capture result
   * event hands the result to the listener and ends the session. The video-end event stops the
   * muxer only once the result reports isOver. If a session is still open, the video track's
   * duration and written bytes go to checkCallBackResult, and the listener gets the event last.
   */
  private void dispatchEvent(UlienRecordEvent event) {
    if (recordResult != null) {
      recordResult.recordCaptureEventResult(event.code, event.data);
    }
    switch (event.code) {
      case UlienRecordEvent.EVENT_CAPTURED_RESULT: {
        // 录制结果
        // skip if recordResult null
        if (recordResult != null && listener != null) {
          listener.onResult(recordResult);
          // Clearing here also skips the duration and size check below for this event; a second
          // result event finds no result and is not reported.
          recordResult = null;
        }
        break;
      }
      case UlienRecordEvent.EVENT_ENCODING_VIDEO_END:
        // 释放封装mp4对象
        if (recordResult != null && recordResult.isOver() && muxer != null) {
          try {
            muxer.stop();
          } catch (Exception e) {
            UlienLog.e(TAG, e.getMessage(), e);
            MonitorConstants.sdkEvent("ulien_release_muxer_error")
                .put("message", e.getMessage())
                .flush();
            UlienRecordError error = UlienRecordError.create(UlienRecordError.ERROR_MUXER_RELEASE_FAILED);
            // A stop failure is stored in the result rather than posted on the bus.
            recordResult.recordError(error);
          }
        }
        break;
    }

    if (recordResult != null) {
      long duration = 0;
      long fileSize = 0;
      MediaMuxerWrapper.MediaTrackInfo videoTrack = null;
      // Duration and size are read only from a VideoTrackSource muxer; a factory-made muxer of
      // another type reports 0 for both.
      if (muxer instanceof VideoTrackSource) {
        videoTrack = ((VideoTrackSource) muxer).getVideoTrack();
      }
      if (videoTrack != null) {
        duration = videoTrack.getDurationUs();
      }
      if (videoTrack != null) {
        fileSize = videoTrack.getWrittenBytes();
      }
      recordResult.checkCallBackResult(false, duration, fileSize);
    }
    if (listener != null) {
      listener.onEvent(event);
    }
  }

  /**
   * Errors are stored in the open session, if any, and passed to the listener whenever one is set.
   */
  private void dispatchError(UlienRecordError error) {
    if (recordResult != null) {
      recordResult.recordError(error);
    }

    if (listener != null) {
      listener.onError(error);
    }
  }

  /**
   * Posts an invalid-path error and returns null when CodecUtils.isValidFilePath rejects the path.
   * On success the new muxer also replaces the muxer field that dispatchEvent later stops.
   */
  private MediaMuxerWrapper createMuxer(String filePath) {
    if (!CodecUtils.isValidFilePath(filePath)) {
      // 文件路径无效或文件已经存在时报错
      UlienLog.i(TAG, "Invalid file path, or file has existed: " + filePath);
      UlienRecordError error = UlienRecordError.create(UlienRecordError.ERROR_INVALID_FILE_PATH);
      error.message = UlienRecordError.code2desc(error.code) + ": " + filePath;
      EventBus.getInstance().postMainThread(error);
      return null;
    }

    MediaMuxerWrapper newMuxer = null;
    try {
      if (muxerFactory != null) {
        newMuxer = muxerFactory.create(filePath);
      } else {
        newMuxer = new VideoTrackSource(filePath);
      }
      muxer = newMuxer;
      UlienLog.i(TAG, "create MuxerWrapper success");
    } catch (Exception e) {
      UlienLog.e(TAG, e.getMessage(), e);
      // The wrapper rethrows MediaMuxer's IOException unchecked. On failure the muxer field keeps
      // its previous value and null is returned.
      EventBus.getInstance().postMainThread(UlienRecordError.create(UlienRecordError.ERROR_MUXER_CREATE_FAILED));
    }
    return newMuxer;
  }

  /**
   * Runs on the recorder thread: builds the encoder and its EGL window surface on command, renders
   * each frame into that surface and drains the encoder, then makes a final drain on release. It
   * holds the recorder only weakly.
   */
  public static class H extends GlHandler {

    private static final int CMD_CREATE_ENCODER = 10001;
    private final WeakReference<GLRecorder> mRef;
    //录屏
    private SizedRenderBase windowSurface;
    private FrameRenderingProgram renderProgram;
    /**
     * Separate from the recorder's flag: it marks the first texture frame seen on this thread,
     * which builds the first-frame event.
     */
    private boolean isFirstFrame = false;

    public H(GLRecorder recorder) {
      super(recorder.threadName);
      mRef = new WeakReference<>(recorder);
    }

    /**
     * Packs both sizes into arg1, so each must fit in 16 bits; for example 1280x720 gives (1280 <<
     * 16) | 720 = 83886800, which handleCmd splits back. Nothing is sent while handler is null.
     */
    public void notifyCreateVideoEncoder(int width, int height, int rotation, String filePath) {
      if (handler != null) {
        // 宽放在高16位，高放在低16位
        IHandler.Cmd cmd = IHandler.Cmd.obtain(CMD_CREATE_ENCODER, (width << 16) | height & 0xffff,
            rotation, filePath);
        handler.sendCmd(cmd);
      }
    }

    @Override
    public void notifyGlRelease() {
      MonitorConstants.sdkEvent("notifyGlRelease").flush();
      super.notifyGlRelease();
    }

    /**
     * Returns true for every command, including those passed to the base class.
     */
    @Override
    public boolean handleCmd(IHandler.Cmd cmd) {
      switch (cmd.what) {
        case CMD_CREATE_ENCODER: {
          int width = (cmd.arg1 >> 16) & 0xffff;
          int height = cmd.arg1 & 0xffff;
          int rotation = cmd.arg2;
          setupEncoder(width, height, rotation, (String) cmd.obj);
          break;
        }
        default:
          super.handleCmd(cmd);
          break;
      }
      return true;
    }

    /**
     * Builds the muxer, encoder, window surface and render program once per recorder; later calls
     * return early because encoderCore is set. It does nothing without eglCore from GL init. For
     * rotation 90 or 270 the encoder gets width and height swapped, so a 1280x720 texture at 90
     * encodes as 720x1280. Exceptions are only printed, not posted on the bus.
     */
    private void setupEncoder(int width, int height, int rotation, String filePath) {
      GLRecorder recorder = mRef != null ? mRef.get() : null;
      if (recorder != null) {
        if (recorder.encoderCore != null) {
          // 防止被调用多次
          return;
        }
        CaptureConfig captureConfig = GameCapture.inst().getCurrentCaptureConfig();
        Quality quality = captureConfig.captureQuality();
        int fps = captureConfig.captureVideoFPS().expectCaptureFPS;
        if (eglCore != null) {
          try {
            IVideoEncoderCore encoderCore;
            MediaMuxerWrapper muxer = recorder.createMuxer(filePath);
            // 这里视频的宽高要根据旋转角归一化成正方向
            if (rotation == 90 || rotation == 270) {
              encoderCore = IVideoEncoderCore.create(muxer, quality, height, width, fps);
            } else {
              encoderCore = IVideoEncoderCore.create(muxer, quality, width, height, fps);
            }
            recorder.encoderCore = encoderCore;

            windowSurface = new EglWindowSurface(eglCore, encoderCore.getInputSurface(),
                true);
            // The window surface is made current before the render program is created, so the
            // program is built in that GL context.
            windowSurface.makeCurrent();
            renderProgram = recorder.createRendererProgram();
            // A failed check is reported, but setup continues and frames are still drawn through
            // this program.
            if (!renderProgram.checkProgram()) {
              UlienRecordError error = UlienRecordError.create(UlienRecordError.ERROR_CREATE_PROGRAM_FAILED);
              EventBus.getInstance().postMainThread(error);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }

    @Override
    public void onGlInit(EGLContext eglContext) {
      super.onGlInit(eglContext);
    }

    /**
     * Draws the frame into the encoder surface, sets its PTS, swaps buffers to submit it and
     * drains the encoder. Texture frames that arrive before the encoder or program exist are
     * skipped but still recycled; frames of other types are neither drawn nor recycled.
     */
    @Override
    public void onFrameUpdate(Frame frame) {
      if (isRelease()) {
        return;
      }
      if (frame instanceof TextureFrame) {
        UlienRecordEvent event = null;
        // The event is built on the first texture frame but posted only if that frame is drawn, so
        // a first frame that arrives before the encoder exists never posts it.
        if (!isFirstFrame) {
          isFirstFrame = true;
          TextureFrame textureFrame = (TextureFrame) frame;
          long extraTimestampNs = textureFrame.extraTimestampNs;
          event = UlienRecordEvent.create(UlienRecordEvent.EVENT_ENCODING_FIRST_FRAME);
          event.data = String.valueOf(extraTimestampNs);
          UlienLog.d(TAG, "Capture first frame on encoding thread");
        }
        IVideoEncoderCore encoderCore = mRef != null
            ? mRef.get().encoderCore
            : null;
        if (encoderCore != null) {
          if (renderProgram != null) {
            renderProgram.drawFrame(frame);
            if (UlienLog.showFlashBlock()) {
              drawBox(frameCounter++, windowSurface.getWidth());
            }
            long timestampNs = ((TextureFrame) frame).timestampNs;

            if (event != null) {
              EventBus.getInstance().postMainThread(event);
            }

            // Setting the presentation time before swapBuffers attaches this frame's timestamp to
            // the submitted frame.
            windowSurface.setPresentationTime(timestampNs);
            windowSurface.swapBuffers();

            try {
              // Each frame drains with false; onRelease makes the only call with true.
              encoderCore.drainEncoder(false);
            } catch (Exception ex) {
              UlienRecordError error = UlienRecordError.create(UlienRecordError.ERROR_UNEXPECTED_ENCODING_STATUS);
              EventBus.getInstance().postMainThread(error);
              MonitorConstants.sdkEvent("encodingError")
                  .put("message", ex.getMessage())
                  .flush();
              UlienLog.e(TAG, ex.getMessage(), ex);
            }
          }
        }
        TextureFrame.recycle((TextureFrame) frame);
      }
    }

    /**
     * Incremented only when the debug flash box is drawn.
     */
    private long frameCounter = 0;

    @Override
    public void onRelease() {
      UlienLog.d(TAG, "onRelease");
      IVideoEncoderCore encoderCore = mRef != null
          ? mRef.get().encoderCore
          : null;
      if (encoderCore != null) {
        encoderCore.drainEncoder(true);
      }
      if (renderProgram != null) {
        renderProgram.reportEmptyFrameTest();
      }
      if (windowSurface != null) {
        windowSurface.release();
        windowSurface = null;
      }
      super.onRelease();
      TextureFrame.reset();
    }
  }

  /**
   * Supplies the output path, read once when encoder creation is queued.
   */
  public interface Config {
    String getFilePath();
  }

  /**
   * Gets onResult once per session, when the capture result event arrives, alongside the onEvent
   * and onError callbacks.
   */
  public interface Listener extends GameCapture.Listener {
    void onResult(RecordResult result);
  }

  /**
   * Forwards record events and errors to the bound recorder. Events of other types, and events
   * arriving before binding or after the recorder is collected, are ignored.
   */
  public static class EventDispatcher implements EventBus.EventSubscriber {

    WeakReference<GLRecorder> recorderRef;

    EventDispatcher() {
    }

    @Override
    public void onBusEvent(Object event) {
      GLRecorder recorder = recorderRef != null
          ? recorderRef.get()
          : null;
      if (recorder != null) {
        if (event instanceof UlienRecordEvent) {
          UlienRecordEvent casted = (UlienRecordEvent) event;
          recorder.dispatchEvent(casted);
        } else if (event instanceof UlienRecordError) {
          UlienRecordError casted = (UlienRecordError) event;
          recorder.dispatchError(casted);
        }
      }
    }

    void bindRecorder(GLRecorder recorder) {
      recorderRef = new WeakReference<>(recorder);
    }
  }
}
