/*
 * Records the screen into a video file by feeding a MediaProjection virtual display into a
 * MediaRecorder input surface, with all start and stop work running on the Looper this Handler is
 * bound to. Callers supply the size, density, output path and projection through setConfig and
 * setMediaProject, then call startRecorder and stopRecord. Those two calls only post messages, and
 * handleMessage then runs the start or stop path. Both paths report through one wrapped callback
 * that passes either the output path or a RecordException, and the recording flag tells the stop
 * path whether there is anything to tear down.
 */
package jaldalix.optional.screenrecord;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.bytedance.ttgame.tob.common.host.framework.lifecycle.ActivityLifecycleManager;
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.RecordHandler;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.io.IOException;

public class RecordCaptureHandler extends Handler implements RecordHandler {

    private static final int MSG_START_RECORD = 1;
    private static final int MSG_STOP_RECORD = 2;

    private static final int VIDEO_FRAME_RATE = 30;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bits per second, passed to setVideoEncodingBitRate.
     */
    private static final int VIDEO_BIT_RATE = 5 * 1024 * 1024;

    private static final int OUTPUT_FORMAT_MPEG4 = 2;
    /**
     * Error code reported when createVirtualDisplay returns null.
     */
    private static final int VIRTUAL_DISPLAY_ERROR = 1005;
    private static final String TAG = "Record.CaptureHandler";

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Defaults used until setConfig is called, while dpi starts at 0.
     */
    private int width = 720;
    private int height = 1080;
    private int dpi;
    private String outputPath;

    /**
     * True only from a successful mediaRecorder.start() until the next stop, and stopMediaRecorder
     * uses it to decide whether to skip.
     */
    private boolean recording = false;
    /**
     * Main-thread wrapper built by startRecorder, which the start and stop paths both call
     * directly, so startRecorder must run before a stop message is handled.
     */
    RecordCallback<String> callback;

    public RecordCaptureHandler(Looper looper) {
        super(looper);
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_START_RECORD:
                startMediaRecorder();
                break;
            case MSG_STOP_RECORD:
                internalStopRecord();
                break;
        }
    }

    @Override
    public void stopRecord() {
        // Only queues the message, so teardown and the result come later on the looper thread.
        sendEmptyMessage(MSG_STOP_RECORD);
    }

    @Override
    public void startRecorder(RecordCallback<String> callback) {
        this.callback = new RecordCallback<String>() {
            // Keeps the caller's listener, and each onResult posts a Runnable to the main-thread
            // executor, so the listener runs there and not on this handler's looper.
            final RecordCallback listener = callback;

            @Override
            public void onResult(String path, RecordException throwable) {
                // Deliver the result on the main thread
                AppExecutors.getInstance().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        ALogger.i(TAG, "onResult: " + path + ", throwable:", throwable);
                        listener.onResult(path, throwable);
                    }
                });
            }
        };
        // Posted after the callback is assigned, so the start path reports through the new
        // wrapper.
        sendEmptyMessage(MSG_START_RECORD);
    }

    private void internalStopRecord() {
        ALogger.i(TAG, "internalStopRecord");
        RecordException error = stopMediaRecorder();
        // Reports outputPath only when the recorder stopped cleanly; a skipped or failed stop
        // reports its error with no path.
        callback.onResult(error == null ? outputPath : null, error);
    }

    /**
     * Returns null once the recorder has stopped cleanly, otherwise the error to report.
     */
    private RecordException stopMediaRecorder() {
        // For example, a second stopRecord after a clean stop finds recording false and reports
        // currentStateNotRecording, which internalStopRecord sends with a null path.
        if (!recording || mediaRecorder == null) {
            ALogger.i(TAG, "skip stop, running: " + recording + ", mediaRecorder:" + mediaRecorder);
            return new RecordException(RecordException.currentStateNotRecording, "not recording");
        }
        RecordException error = null;
        ALogger.i(TAG, "stop recorder");
        // Cleared before teardown so that, even if stop() throws, later stop calls take the skip
        // branch.
        recording = false;
        try {
            final MediaRecorder recorder = mediaRecorder;
            if (recorder != null) {
                recorder.setOnErrorListener(null);
                recorder.setOnInfoListener(null);
                recorder.setPreviewDisplay(null);
                // stop() throws if no frames were captured. The catch keeps that error for the
                // result and lets the display and projection below still be released.
                recorder.stop();
                // reset then release frees the recorder, but the mediaRecorder field still refers
                // to the released object.
                recorder.reset();
                recorder.release();
            }
        } catch (Throwable e) {
            ALogger.e(TAG, "mediaRecorder stop error", e);
            error = new RecordException(RecordException.mediaEncodeError, e.getMessage());
        }
        // A separate try so the display and projection are released whether or not stop() threw,
        // and errors here are only logged, never returned.
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
        } catch (Throwable e) {
            ALogger.e(TAG, "virtualDisplay release error", e);
        }
        return error;
    }

    private void startMediaRecorder() {
        try {
            // A fresh recorder is built on every start message and replaces the field.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    ALogger.e(TAG, "mediaRecorder onError: " + what + " " + extra);
                }
            });

            // The setters follow the MediaRecorder state order: sources first, then output format,
            // then file, size and encoders, and finally prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(OUTPUT_FORMAT_MPEG4);
            mediaRecorder.setOutputFile(outputPath);
            // For example, a height of 1081 becomes 1080 for the encoder, while the virtual
            // display below still gets the unrounded width and height.
            mediaRecorder.setVideoSize(evenDimension(width), evenDimension(height));
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            mediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            mediaRecorder.prepare();
            // Runs after prepare but before createVirtualDisplay, which apps targeting API 34 or
            // higher need because the projection callback must be registered before a display is
            // created.
            registerMediaCallback();
            // The display mirrors onto the recorder's input surface, and because the callback
            // argument is null, no display events are received.
            virtualDisplay = mediaProjection.createVirtualDisplay("OSDK#ScreenCapture", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, this);
            mediaRecorder.start();
            // Set only after start() returns, so a throw anywhere above leaves it false.
            recording = true;
            ALogger.i(TAG, "start recorder, virtualDisplay:" + virtualDisplay);

            // Here recording is true, so stopMediaRecorder tears everything down, its own error is
            // discarded, and VIRTUAL_DISPLAY_ERROR with an empty message is reported instead.
            if (virtualDisplay == null) {
                stopMediaRecorder();
                callback.onResult(null, new RecordException(VIRTUAL_DISPLAY_ERROR, ""));
            }
        } catch (RuntimeException | IOException e) {
            ALogger.e(TAG, "mediaRecorder start error", e);
            // recording is still false, so stop would skip these: they are released here.
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            callback.onResult(null, new RecordException(RecordException.mediaEncodeError, e.getMessage()));
        }
    }

    /**
     * Integer division drops an odd pixel, so 721 becomes 360 * 2 = 720.
     */
    private int evenDimension(int origin) {
        return origin / 2 * 2;
    }

    @Override
    public void setConfig(int displayWidth, int displayHeight, int density, String outputFilePath) {
        // These values are read only when the next start message runs, so they must be set before
        // startRecorder.
        this.width = displayWidth;
        this.height = displayHeight;
        this.dpi = density;
        outputPath = outputFilePath;
        ALogger.i(TAG, "setConfig, width=" + displayWidth + ", height=" + displayHeight + ", dpi=" + density + ", output=" + outputFilePath);
    }

    @Override
    public void setMediaProject(MediaProjection mediaProjection) {
        // startMediaRecorder dereferences this projection, so it has to be set before the start
        // message is handled.
        this.mediaProjection = mediaProjection;
        ALogger.i(TAG, "setMediaProject");
    }

    private void registerMediaCallback() {
        //注册回调
        int targetSdkVersion = 0;
        // Looks up the top activity through a wrapping cast, and targetSdkVersion stays 0 when
        // there is none, which skips registration.
        Activity activity = (Activity) ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(ActivityLifecycleManager.getInstance().getTopActivity(), "jaldalix.plugin.screenrecord"), Activity.class, "jaldalix.plugin.screenrecord");
        if (activity != null) {
            targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
        }
        // UPSIDE_DOWN_CAKE is API 34, and registration happens only for apps targeting that level
        // or higher.
        if (targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ALogger.i(TAG, "registerMediaCallBack");
            // The callbacks only log. onStop neither clears recording nor reports a result, and
            // because the handler is null, they are delivered on the looper of the calling thread,
            // which is this handler's looper.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                    ALogger.i(TAG, "registerMediaCallBack onStop!");
                }

                @TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                @Override
                public void onCapturedContentResize(int width, int height) {
                    super.onCapturedContentResize(width, height);
                    ALogger.i(TAG, "registerMediaCallBack width:" + width + ", height:" + height);
                }

                @TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                @Override
                public void onCapturedContentVisibilityChanged(boolean isVisible) {
                    super.onCapturedContentVisibilityChanged(isVisible);
                    ALogger.i(TAG, "registerMediaCallBack visible:" + isVisible);
                }
            }, null);
        }
    }
}
