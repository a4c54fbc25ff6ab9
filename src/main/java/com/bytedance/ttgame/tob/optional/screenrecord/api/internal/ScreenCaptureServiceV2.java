package com.bytedance.ttgame.tob.optional.screenrecord.api.internal;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;

/**
 * Foreground service that runs one system screen recording. Its start commands (start and stop)
 * go to ScreenRecordProxyService, which sets the recorder here with setHandler; the recorder works
 * on threadHandler's thread. The recording's end reaches whoever bound the service and registered
 * through ScreenRecorderBinder, also when it came before the registration.
 */
public class ScreenCaptureServiceV2 extends Service {
    private static final String TAG = "Record.ScreenCaptureServiceV2";

    public interface HandlerRecordResult {
        void onResult(ScreenCaptureServiceV2 service, String result, RecordException throwable);
    }

    public class ScreenRecorderBinder extends Binder {
        public void register(HandlerRecordResult handlerRecordResult) {
            resultHandler = handlerRecordResult;
            if (hasPendingResult) {
                hasPendingResult = false;
                resultHandler.onResult(ScreenCaptureServiceV2.this, pendingResult, pendingError);
            }
        }
    }

    private final ScreenRecorderBinder binder = new ScreenRecorderBinder();
    private HandlerThread thread;
    private Handler threadHandler;
    private RecordHandler handler;
    private HandlerRecordResult resultHandler;
    private boolean hasPendingResult = false;
    private String pendingResult;
    private RecordException pendingError;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("ScreenCaptureServiceV2");
        thread.start();
        threadHandler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceManager.getService(ScreenRecordProxyService.class).onStartCommand(this, intent, flags, startId);
        // A killed recording cannot be resumed, so the system must not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        ALogger.i(TAG, "onDestroy");
        // quitSafely still runs a stop already queued on the recorder's thread.
        thread.quitSafely();
        ServiceManager.getService(ScreenRecordProxyService.class).hideNotification(this);
        super.onDestroy();
    }

    public Handler getThreadHandler() {
        return threadHandler;
    }

    public RecordHandler getHandler() {
        return handler;
    }

    public void setHandler(RecordHandler handler) {
        this.handler = handler;
    }

    /**
     * The end of the recording: the file path, or the error. Called on the main thread.
     */
    public void onResult(String file, RecordException e) {
        ALogger.i(TAG, "onResult: " + file + ", error: " + e);
        if (resultHandler != null) {
            resultHandler.onResult(this, file, e);
        } else {
            hasPendingResult = true;
            pendingResult = file;
            pendingError = e;
        }
    }
}
