/*
 * Collects the outcome of one capture session. Capture events and errors are recorded as they
 * arrive, and checkCallBackResult is polled to decide whether the session ended in success,
 * failure or cancellation. The decision is latched in callbackFinished, so the metric report and
 * the EVENT_CAPTURED_RESULT post on the main thread happen at most once. Success needs the
 * encoding-end event and an empty error list. Any recorded error yields failure even if the end
 * event was also seen. A timeout cancels only when neither of those applies.
 */
package com.bytedance.ttgame.record.video;

import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.MonitorConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * 录屏结果，包含录屏结果 Code 以及录屏主文件路径
 *
 */
public class RecordResult {
    private static final String TAG = "RecordResult";
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Latch set by whichever outcome branch of checkCallBackResult fires first. Marked transient,
     * like captureOver, so Java serialization skips it.
     */
    private transient boolean callbackFinished = false;
    private transient boolean captureOver;
    /**
     * Defaults to 0, the same value as RESULT_SUCCESS, until checkCallBackResult assigns an
     * outcome.
     */
    private int resultCode;
    private String mainFilePath;
    /**
     * Holds distinct errors in arrival order. The first one supplies the code and message of the
     * failure metric.
     */
    private final List<UlienRecordError> errors = new ArrayList<>();

    /**
     * Only the encoding-end event counts, and any other code is ignored. It marks capture as over
     * and stores the path that the success event later carries.
     */
    public void recordCaptureEventResult(int eventCode, String filePath) {
        if (eventCode == UlienRecordEvent.EVENT_ENCODING_VIDEO_END) {
            captureOver = true;
            mainFilePath = filePath;
        }
    }

    public void recordError(UlienRecordError error) {
        // When PatchProxy returns a non-null result, that result replaces the whole method body.
        if (PatchProxy.proxy(new Object[]{error}, this, changeQuickRedirect, false, "c15902006af511bdc917de1452108f79")
                != null) {
            return;
        }
        // Entries equal to one already held are not added again, so the list stays distinct.
        if (!errors.contains(error)) {
            errors.add(error);
        }
    }

    /**
     * Called repeatedly until it returns true, which happens once an outcome is fixed. lastPts and
     * dataSize are only forwarded as metric values.
     */
    public boolean checkCallBackResult(boolean stopTimeout, long lastPts, long dataSize) {
        // The boolean is boxed as a Byte 1 or 0 for the proxy argument array.
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Byte(stopTimeout ? (byte) 1 : (byte) 0),
                new Long(lastPts), new Long(dataSize)}, this, changeQuickRedirect, false,
                "431f1457419cefe97ea31fb5d8a1600e");
        if (result != null) {
            return (Boolean) result.result;
        }
        if (callbackFinished) {
            return true;
        }
        // Success branch: the posted event carries the main file path as its data.
        if (errors.isEmpty() && isOver()) {
            callbackFinished = true;
            resultCode = UlienError.RESULT_SUCCESS;
            MonitorConstants.metricEvent("ulien_capture_result").putCategory("result", UlienError.RESULT_SUCCESS).putMetric("v_last_pts", lastPts).putMetric("v_data_size", dataSize).flush();

            UlienRecordEvent event = UlienRecordEvent.create(UlienRecordEvent.EVENT_CAPTURED_RESULT);
            event.data = getMainFilePath();
            EventBus.getInstance().postMainThread(event);
        } else if (!errors.isEmpty()) {
            callbackFinished = true;
            resultCode = UlienError.RESULT_FAILED;
            UlienRecordError error = (UlienRecordError) ZeusTransformUtils.preCheckCast(errors.get(0), UlienRecordError.class, "jaldalix.plugin.screenrecord");
            MonitorConstants.metricEvent("ulien_capture_result")
                    .putCategory("result", error.code)
                    .putExtra("message",error.message)
                    .putMetric("v_last_pts", lastPts)
                    .putMetric("v_data_size", dataSize).flush();
            UlienRecordEvent event = UlienRecordEvent.create(UlienRecordEvent.EVENT_CAPTURED_RESULT);
            EventBus.getInstance().postMainThread(event);
        }
        // Example: no end event, no errors and stopTimeout true give RESULT_CANCELLED (-2). With
        // stopTimeout false the call returns false and waits for a later poll.
        if (!callbackFinished && stopTimeout) {
            callbackFinished = true;
            resultCode = UlienError.RESULT_CANCELLED;
            MonitorConstants.metricEvent("ulien_capture_result")
                    .putCategory("result", UlienError.RESULT_CANCELLED)
                    .putMetric("v_last_pts", lastPts)
                    .putMetric("v_data_size", dataSize)
                    .flush();
            UlienRecordEvent event = UlienRecordEvent.create(UlienRecordEvent.EVENT_CAPTURED_RESULT);
            EventBus.getInstance().postMainThread(event);
        }
        return callbackFinished;
    }

    boolean isCallbackFinished() {
        return callbackFinished;
    }

    /**
     * 判断录屏是否成功，目前是为 resultCode == 0 时才会返回 true
     *
     * @return true 表示录屏成功，false 表示录屏出错
     */
    public boolean isSuccess() {
        return resultCode == UlienError.RESULT_SUCCESS;
    }

    /**
     * 返回录屏结果 Code，目前使用场景有：
     * resultCode == 0 表示录屏成功
     * resultCode < 0 表示录屏出错
     *
     * @return 录屏结果 Code
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * 返回录屏过程中的出错记录
     *
     * @return 录屏过程中的错误列表
     */
    public List<UlienRecordError> getErrors() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "16edd87e88b195feaf479f5d8c53becb");
        if (result != null) {
            return (List<UlienRecordError>) result.result;
        }
        // Returns a copy, so callers cannot change the recorded list.
        return new ArrayList<>(errors);
    }

    /**
     * 获取录屏文件的路径
     *
     * @return 录屏文件的路径
     */
    public String getMainFilePath() {
        return mainFilePath;
    }

    public boolean isOver() {
        return captureOver;
    }
}
