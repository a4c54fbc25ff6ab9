/*
 * Runs one recording session at a time from a RecordConfig: VIDEO_FIRST and VIDEO_ONLY start GL
 * video capture through GameCapture, and VIDEO_FIRST and AUDIO_ONLY start audio through AudioHook
 * with an encoder picked by sourceId. Video and AAC audio get their muxer from the shared
 * muxerFactory, so both tracks of a session can end up in the same muxer. Each GLRecorder or
 * encoder callback writes its part into the session, stops its own side and calls notifyResult.
 * notifyResult reports to the session's listener only once session.isOver(), then clears session.
 * The stop helpers null their fields, so calling them twice does nothing the second time.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;

import com.bytedance.ttgame.audio.AudioHook;
import com.bytedance.ttgame.record.UlienAudioError;
import com.bytedance.ttgame.record.UlienAudioEvent;
import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.record.video.RecordResult;
import com.bytedance.ttgame.record.video.UlienError;
import com.bytedance.ttgame.record.video.UlienEvent;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;
import com.bytedance.ttgame.record.video.gl.GLRecorder;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.io.File;

/**
 * Drives one RecordOutcome at a time: GL video capture and/or audio encoding depending on
 * RecordMode. Results reach the session callback once both sides are over.
 */
public class GameRecorderImpl extends GameRecorder {
  /**
   * Passed to every PatchProxy.proxy call in this class; when that call returns a non-null result,
   * the method returns at once and skips its own body.
   */
  public static ChangeQuickRedirect changeQuickRedirect;
  private static final String TAG = "GameRecorderImpl";
  private GameCapture gameCapture;
  private EncoderListener audioHandle;
  /**
   * The session in progress. startRecording sets it and notifyResult clears it, which is why every
   * callback checks it for null before writing results.
   */
  private RecordOutcome session;
  private GLRecorder glRecorder;
  private BaseEncoder encoder;
  /**
   * Shared by GLRecorder and the AAC encoders. Because create returns the live muxer again until
   * it is released, the video and audio sides of one session get the same instance.
   */
  private final MediaMuxerWrapper.MuxerWrapperFactory muxerFactory =
          new MediaMuxerWrapper.MuxerWrapperFactory() {
            public static ChangeQuickRedirect changeQuickRedirect;
            // The last muxer handed out. It outlives a session and is replaced only after
            // isReleased() reports true.
            MediaMuxerWrapper muxer;

            @Override
            public MediaMuxerWrapper create(String filePath) {
              PatchProxyResult proxy = PatchProxy.proxy(new Object[]{filePath}, this, changeQuickRedirect, false, "ca38600a69daba208d9777fb2563c14e");
              if (proxy != null) {
                return (MediaMuxerWrapper) proxy.result;
              }
              // Reuse the current muxer until it has been released
              if (muxer != null && !muxer.isReleased()) {
                return muxer;
              }
              // The choice reads the current session's mode, so create relies on session being
              // set. VIDEO_FIRST with sourceId 1 writes audio to a separate .wav file, so it gets
              // a VideoTrackSource. VIDEO_FIRST with any other sourceId gets an
              // AVSyncMuxerWrapper. AUDIO_ONLY falls to the plain MediaMuxerWrapper.
              RecordMode mode = session.config.recordMode;
              if (mode == RecordMode.VIDEO_FIRST) {
                if (session.config.getSourceId() != 1) {
                  muxer = new AVSyncMuxerWrapper(filePath);
                } else {
                  muxer = new VideoTrackSource(filePath);
                }
              } else if (mode == RecordMode.VIDEO_ONLY) {
                muxer = new VideoTrackSource(filePath);
              } else {
                muxer = new MediaMuxerWrapper(filePath);
              }
              return muxer;
            }
          };

  /**
   * Device id and host info are set on GameCapture before create() so the new capture instance can
   * use them. The app context is wrapped for the plugin before it is passed in.
   */
  public GameRecorderImpl() {
    GameCapture.setDeviceId(sDeviceId);
    GameCapture.setHostInfo(hostInfo);
    gameCapture = GameCapture.create((Context) ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(getAppContext(), "jaldalix.plugin.screenrecord"), Context.class, "jaldalix.plugin.screenrecord"));
  }

  @Override
  public void startRecording(RecordConfig config) {
    if (PatchProxy.proxy(new Object[]{config}, this, changeQuickRedirect, false, "8142bb07bdebf2e0f0186671f3a645dc") != null) {
      return;
    }
    // Null config, or null or empty outputPath, is ignored. An active GL recording or audio that
    // is still being captured (audioHandle is cleared once it stops) blocks a new start.
    if (config == null || config.outputPath == null || config.outputPath.isEmpty() || session != null && glRecorder != null && glRecorder.isRecording() || audioHandle != null) {
      return;
    }
    // record monitor
    MonitorConstants.metricEvent("ulien_recorder_start_recording")
            .putCategory("media_type", config.getRecordModeName())
            .putCategory("v_quality", config.getCaptureQualityName())
            .putCategory("audio_codec", config.sourceId)
            .putMetric("fps", config.captureConfig.captureVideoFPS().expectCaptureFPS)
            .putExtra("fps_amplitude", config.captureConfig.captureVideoFPS().upAmplitude)
            .flush();

    // The session is created only after the guard passes, so a rejected start leaves an earlier
    // session untouched.
    session = new RecordOutcome(config);
    RecordMode mode = session.config.getRecordMode();
    if (mode == RecordMode.VIDEO_FIRST || mode == RecordMode.VIDEO_ONLY) {
      GLRecorder.Config recordConfig =
              new GLRecorder.Config() {

                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public String getFilePath() {
                  // The path is read from session when GLRecorder asks for it, not when this
                  // Config is built.
                  PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "4ae29d48c9c344c05a0af73b9d8d4ab2");
                  if (proxy != null) {
                    return (String) proxy.result;
                  }
                  return session.config.outputPath;
                }
              };
      glRecorder =
              new GLRecorder(
                      recordConfig,
                      new GLRecorder
                              .Listener() {
                        // The listener is captured when the recorder is built, so callbacks still
                        // reach this session's callback after the session field has been cleared.
                        final RecordListener listener = session.config.callback;

                        public static ChangeQuickRedirect changeQuickRedirect;

                        @Override
                        public void onResult(RecordResult result) {
                          if (PatchProxy.proxy(new Object[]{result}, this, changeQuickRedirect, false, "d4c3cf271d146c680e761320b169c9b0") != null) {
                            return;
                          }
                          // The result is stored before notifyResult runs, so isOver and the
                          // reported monitor values can see it.
                          if (session != null) {
                            session.videoResult = result;
                          }
                          stopVideoCapture();
                          GameRecorderImpl.this.notifyResult(listener);
                        }

                        @Override
                        public void onEvent(UlienEvent event) {
                          if (PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, "b459c8a23858ee6bccfebef785bbecdd") != null) {
                            return;
                          }
                          // Only the first encoded frame event sets videoDone. Every event,
                          // including that one, is still passed on to the listener.
                          if (event.code == UlienRecordEvent.EVENT_ENCODING_FIRST_FRAME && session != null) {
                            session.videoDone = true;
                          }
                          GameRecorderImpl.this.notifyEvent(listener, event);
                        }

                        @Override
                        public void onError(UlienError error) {
                          if (PatchProxy.proxy(new Object[]{error}, this, changeQuickRedirect, false, "2ab1cebc41ffec1e17c83dd058254481") != null) {
                            return;
                          }
                          // An error stops capture and reports the error but stores no result and
                          // does not call notifyResult.
                          stopVideoCapture();
                          GameRecorderImpl.this.notifyError(listener, error);
                        }
                      },
                      muxerFactory);
      gameCapture.startCapture(session.config.captureConfig, glRecorder);
    }

    // VIDEO_ONLY returns here because only VIDEO_FIRST and AUDIO_ONLY record audio.
    if (mode != RecordMode.VIDEO_FIRST && mode != RecordMode.AUDIO_ONLY) return;

    EncoderCallback callback =
            new EncoderCallback() {

              // Captured at creation, for the same reason as the video listener above.
              final RecordListener listener = session.config.callback;

              public static ChangeQuickRedirect changeQuickRedirect;

              @Override
              public void onFinished(boolean success, String file) {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{Byte.valueOf(success ? (byte) 1 : (byte) 0), file}, this, changeQuickRedirect, false, "a81939df4ccd9b4559ec83f59c16ef7f");
                if (proxy != null) {
                  return;
                }
                // success, filePath and finished are written only when audioResult exists. code
                // becomes 0 only on success; otherwise it keeps whatever onError stored earlier.
                if (session != null && session.audioResult != null) {
                  session.audioResult.success = success;
                  session.audioResult.filePath = file;
                  if (success) session.audioResult.code = 0;
                  session.audioResult.finished = true;
                }
                // stopAudio clears audioHandle, and a non-null audioHandle is what blocks a new
                // startRecording.
                stopAudio();
                GameRecorderImpl.this.notifyResult(listener);
              }

              @Override
              public void onError(int code, String msg) {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{Integer.valueOf(code), msg}, this, changeQuickRedirect, false, "36be9abced044b1cfde57aaf770ab591");
                if (proxy != null) {
                  return;
                }
                if (session != null && session.audioResult != null) {
                  session.audioResult.code = code;
                }
                stopAudio();
                GameRecorderImpl.this.notifyError(listener, new UlienAudioError(code, msg));
              }

              @Override
              public void onInfo(int code, Object info) {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{Integer.valueOf(code), info}, this, changeQuickRedirect, false, "a0bcb59f7f6d1d240a2880a0983dd5e0");
                if (proxy != null) {
                  return;
                }
                // Only this one info code sets hasAudio. Every code, this one included, is
                // forwarded as a UlienAudioEvent.
                if (code == 130001 && session != null) {
                  session.hasAudio = true;
                }
                GameRecorderImpl.this.notifyEvent(listener, new UlienAudioEvent(code, info));
              }
            };

    // sourceId 1 gives PCM written to a .wav file. sourceId 3 gives a SyncAacEncoder. Any other
    // value gives an ASyncAacEncoder. Both AAC encoders draw their muxer from muxerFactory.
    int sourceId = session.config.sourceId;

    if (sourceId == 1) {
      encoder = new PCMEncoder();
      String filePath = session.config.outputPath;
      File file = new File(filePath);
      String fileName = file.getName();
      String parent = file.getParent();
      // Audio goes next to the output file, with its extension replaced by .wav
      int index = fileName.lastIndexOf(".");
      String audioPath;
      // For "out/clip.mp4" this yields "out/clip.wav". "clip" has no dot (index -1), so it becomes
      // "clip.wav". ".hidden" has index 0, so it becomes ".hidden.wav".
      if (index > 0) {
        audioPath = parent + File.separator + fileName.substring(0, index) + ".wav";
      } else {
        audioPath = filePath + ".wav";
      }
      // Makes the folder and deletes any earlier .wav at that path before the listener writes to
      // it.
      FileUtils.prepareFile(audioPath);
      audioHandle =
              RawDataCallbackProxy.createFileListener(
                      audioPath,
                      encoder,
                      callback);
    } else if (sourceId == 3) {
      // The encoder closes the muxer on release only in AUDIO_ONLY. In VIDEO_FIRST the same muxer
      // also carries the video track.
      encoder = new SyncAacEncoder(muxerFactory);
      ((AacEncoder) ZeusTransformUtils.preCheckCast(encoder, AacEncoder.class, "jaldalix.plugin.screenrecord"))
              .setCloseMuxerOnRelease(mode == RecordMode.AUDIO_ONLY);
      audioHandle =
              RawDataCallbackProxy.createListener(
                      262144,
                      AacEncoderConfig.TIME_SOURCE_CLOCK,
                      session.config.outputPath,
                      encoder,
                      callback);
    } else {
      encoder = new ASyncAacEncoder(muxerFactory);
      ((AacEncoder) ZeusTransformUtils.preCheckCast(encoder, AacEncoder.class, "jaldalix.plugin.screenrecord"))
              .setCloseMuxerOnRelease(mode == RecordMode.AUDIO_ONLY);
      audioHandle =
              RawDataCallbackProxy.createListener(
                      262144,
                      AacEncoderConfig.TIME_SOURCE_CLOCK,
                      session.config.outputPath,
                      encoder,
                      callback);
    }

    // Created before startRecord so that every callback, including the immediate failure path
    // below, has an AudioResult to fill in.
    session.audioResult = new RecordOutcome.AudioResult(false, "");
    int code = AudioHook.startRecord(audioHandle);
    // A non-zero start code is reported through the same callback. onError stores the code and
    // clears the handle. onFinished(false, "") then marks audio finished without setting code to
    // 0, which lets notifyResult report the session.
    if (code != 0) {
      callback.onError(code, "start audio record failed");
      callback.onFinished(false, "");
    }
  }

  @Override
  public void pauseRecording() {
    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "09e6becb1d0047d00c58240a0f3a576b") != null) {
      return;
    }
    MonitorConstants.apiEvent("ulien_recorder_pause_recording")
            .flush();
    // Only video capture is paused; audio started through AudioHook keeps running.
    gameCapture.pauseCapture();
  }

  @Override
  public void resumeRecording() {
    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "d770c2097e0145d94a37678d293ad0b4") != null) {
      return;
    }
    // record monitor
    MonitorConstants.apiEvent("ulien_recorder_resume_recording")
            .flush();

    gameCapture.resumeCapture();
  }

  @Override
  public void stopRecording() {
    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "867a35728250f7cb0363f4408fce9c4c") != null) {
      return;
    }
    // record monitor
    MonitorConstants.apiEvent("ulien_recorder_stop_recording")
            .flush();

    // Video is stopped first, then audio. Final results still arrive through the GLRecorder and
    // encoder callbacks, not from this call.
    stopVideoCapture();
    stopAudio();
  }

  private void stopVideoCapture() {
    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "231ab1373fcb9a752e34f3f0c9bc53eb") != null) {
      return;
    }
    // glRecorder is cleared after stopping, so later calls, such as onResult after stopRecording,
    // skip this block.
    if (glRecorder != null) {
      gameCapture.stopCapture(glRecorder);
      glRecorder = null;
    }
  }

  private void stopAudio() {
    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "838a0353413477a15445b5ed17590d9d") != null) {
      return;
    }
    if (encoder != null) {
      // The encoder is told recording stopped before AudioHook stops feeding the handle. Both
      // fields are nulled so that repeated calls do nothing.
      encoder.onRecordingChanged(false);
      encoder = null;
    }
    if (audioHandle != null) {
      AudioHook.stopRecord(audioHandle);
      audioHandle = null;
    }
  }

  private void notifyResult(RecordListener listener) {
    if (PatchProxy.proxy(new Object[]{listener}, this, changeQuickRedirect, false, "70108bd826ae3ca8ad957adc1200f5f0") != null) {
      return;
    }
    listener = (RecordListener) ZeusTransformUtils.wrapperContextForParams(listener, RecordListener.class, "jaldalix.plugin.screenrecord");
    // When only one side has finished, nothing is reported, and the call from the other side's
    // callback completes the report. Setting session to null afterwards allows the next
    // startRecording.
    if (listener != null && session != null && session.isOver()) {
      // record monitor
      RecordConfig config = session.config;
      MonitorConstants.metricEvent("ulien_recorder_recoding_result")
              .putCategory("media_type", config.getRecordModeName())
              .putCategory("v_quality", config.getCaptureQualityName())
              .putCategory("audio_codec", config.sourceId)
              .putMetric("fps", config.captureConfig.captureVideoFPS().expectCaptureFPS)
              .putExtra("fps_amplitude", config.captureConfig.captureVideoFPS().upAmplitude)
              .putCategory("result", session.isSuccess())
              .putCategory("v_result", session.videoResult != null ? session.videoResult.getResultCode() : Integer.MIN_VALUE)
              .putCategory("a_result", session.audioResult != null ? session.audioResult.code : Integer.MIN_VALUE)
              .flush();

      listener.onStatusChanged(session);
      session = null;
    }
  }

  private void notifyEvent(RecordListener listener, UlienEvent event) {
    if (PatchProxy.proxy(new Object[]{listener, event}, this, changeQuickRedirect, false, "9b73c8006ea3ad9bbeb68aa63420f5e6") != null) {
      return;
    }
    listener = (RecordListener) ZeusTransformUtils.wrapperContextForParams(listener, RecordListener.class, "jaldalix.plugin.screenrecord");
    if (listener != null) {
      listener.onEvent(event);
    }
  }

  private void notifyError(RecordListener listener, UlienError error) {
    if (PatchProxy.proxy(new Object[]{listener, error}, this, changeQuickRedirect, false, "399e98d93ed25620206eec90cc8273c8") != null) {
      return;
    }
    listener = (RecordListener) ZeusTransformUtils.wrapperContextForParams(listener, RecordListener.class, "jaldalix.plugin.screenrecord");
    if (listener != null) {
      listener.onError(error);
    }
  }

  @Override
  public boolean isRecording() {
    PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "edff107c9042e90096318d8f94335b6f");
    if (proxy != null) return (Boolean) proxy.result;
    // VIDEO modes are judged by the capture and GL recorder, and AUDIO_ONLY by the encoder. Any
    // other mode, or no session, reports false.
    if (session == null || session.config == null) {
      return false;
    }
    RecordMode mode = session.config.recordMode;
    if (mode == RecordMode.VIDEO_FIRST || mode == RecordMode.VIDEO_ONLY) {
      return !gameCapture.isStopped()
              && glRecorder != null
              && glRecorder.isRecording();
    } else if (mode == RecordMode.AUDIO_ONLY) {
      return encoder != null
              && encoder.isEncoding();
    }
    return false;
  }

  @Override
  public void release() {
    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "89e7a792e251051886edc7cc8418dd53") != null) {
      return;
    }
    // Same path as stopRecording: stops video and audio.
    stopRecording();
  }
}
