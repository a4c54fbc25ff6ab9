package com.bytedance.ttgame.tob.optional.screenrecord.api.internal;

import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;

import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;

/**
 * Bound service that runs one system screen recording, driven through its binder's recordService:
 * setConfig, setMediaProject, startRecord, then stopRecord. The recorder comes from
 * ScreenRecordProxyService and works on this service's own thread; the service is in the
 * foreground while it records.
 */
public class ScreenCaptureService extends Service {
    private static final String TAG = "Record.ScreenCaptureService";

    public class ScreenCaptureBinder extends Binder {
        public ScreenCaptureService getRecordService() {
            return ScreenCaptureService.this;
        }
    }

    private final ScreenCaptureBinder binder = new ScreenCaptureBinder();
    private HandlerThread thread;
    private RecordHandler recordHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("ScreenCaptureService");
        thread.start();
        recordHandler = ServiceManager.getService(ScreenRecordProxyService.class).createRecordHandler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
        hideNotification();
        super.onDestroy();
    }

    public void setConfig(int width, int height, int dpi, String filePath) {
        recordHandler.setConfig(width, height, dpi, filePath);
    }

    public void setMediaProject(MediaProjection mediaProjection) {
        recordHandler.setMediaProject(mediaProjection);
    }

    /**
     * The callback gets the file path, or the error, once the recording ends, on the main thread.
     */
    public void startRecord(final RecordCallback<String> callback) {
        ServiceManager.getService(ScreenRecordProxyService.class).showNotification(this);
        recordHandler.startRecorder((path, e) -> {
            hideNotification();
            callback.onResult(path, e);
        });
    }

    public void stopRecord() {
        recordHandler.stopRecord();
    }

    private void hideNotification() {
        ServiceManager.getService(ScreenRecordProxyService.class).hideNotification(this);
    }
}
