/*
 * Sends screen-recording analytics events: each report method hands an event name to the
 * ICoreDataService fetched from ServiceManager, together with a JSONObject built from its
 * arguments under the key constants declared here (reportRecordSave sends no payload). Each report
 * method first offers its arguments to PatchProxy and returns at once when that yields a non-null
 * result. Capture types pass through captureTypeName before they enter a payload. Apart from the
 * static changeQuickRedirect field no state is kept, so the methods can be called in any order.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRecordAppLogUtils {

    /**
     * Log tag passed to ALogger.e when a payload cannot be built.
     */
    public static final String TAG = "ScreenRecordAppLogUtils";

    public static final String FAIL = "fail";
    public static final String STATUS_KEY = "status";
    public static final String SUCCESS = "success";
    /**
     * The RECORD_* strings and HOOK_ERROR_INFO_EVENT are the event names handed to sendLog, one
     * for each report method in this class.
     */
    public static final String RECORD_START = "record_start";
    public static final String RECORD_STOP = "record_stop";
    public static final String RECORD_STOP_RESULT = "record_stop_result";
    public static final String RECORD_SAVE = "record_save";
    public static final String RECORD_SAVE_RESULT = "record_save_result";
    public static final String RECORD_REQUEST_RESULT = "record_request_result";
    public static final String RECORD_POPBALL_CLICK = "record_popball_click";
    public static final String RECORD_POPBALL_RESULT = "record_popball_result";
    public static final String HOOK_ERROR_INFO_EVENT = "osdk_record_hook_error_info";

    //Json key start

    public static final String USER_ID_KEY = "user_id";
    /**
     * TYPE_KEY holds the caller's type string, except in reportRequestResult, where it receives
     * the result argument.
     */
    public static final String TYPE_KEY = "type";
    public static final String REQUEST_CAPTURE_TYPE_KEY = "request_capture_type";
    public static final String CAPTURE_TYPE_KEY = "capture_type";
    public static final String FROM_STATUS_KEY = "from_status";
    public static final String TO_STATUS_KEY = "to_status";
    public static final String RESULT_KEY = "result";
    public static final String DURATION_KEY = "duration";
    public static final String REASON_KEY = "reason";
    public static final String SUB_CODE_KEY = "sub_code";
    public static final String FAIL_STATUS_KEY = "fail_status";
    public static final String FAIL_MSG_KEY = "fail_msg";

    public static final String DISABLE_TYPE_KEY = "disable_type";

    //Json key end

    public static final int CAPTURE_TYPE_SCREEN = 1;
    public static final int CAPTURE_TYPE_GAME = 2;

    public static final String MODE_FREE = "free";
    public static final String MODE_AUTO = "auto";
    public static final String STATE_ON = "on";
    public static final String STATE_OFF = "off";
    public static final String MODE_COVER = "cover";

    /**
     * Passed to every PatchProxy.proxy call in this class; a non-null proxy result makes the
     * calling method return before doing its own work.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Sends record_stop_result with both the requested and the actual capture type as names, plus
     * failStatus and failMsg. On Android, JSONObject.put with a null value removes the key, so a
     * null result, type or failMsg is left out of the payload.
     */
    public static void reportRecordStopResult(String result, String type, RecordCaptureType requestCaptureType,
                                              RecordCaptureType captureType, int failStatus, String failMsg) {
        // A non-null PatchProxy result means a patch handled the call, so nothing is reported
        // here.
        if (PatchProxy.proxy(new Object[]{result, type, requestCaptureType, captureType, new Integer(failStatus), failMsg}, null, changeQuickRedirect, true, "063a991ff642745b998fe63fa660a5c6") != null) {
            return;
        }
        // The service is looked up on every call and not cached. The lookup sits outside the try
        // and only JSONException is caught, so a failure in the lookup or in sendLog reaches the
        // caller.
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast((ICoreDataService) ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RESULT_KEY, result);
            jsonObject.put(TYPE_KEY, type);
            jsonObject.put(REQUEST_CAPTURE_TYPE_KEY, captureTypeName(requestCaptureType));
            jsonObject.put(CAPTURE_TYPE_KEY, captureTypeName(captureType));
            jsonObject.put(FAIL_STATUS_KEY, failStatus);
            jsonObject.put(FAIL_MSG_KEY, failMsg);
            dataService.sendLog(RECORD_STOP_RESULT, jsonObject);
        } catch (JSONException e) {
            ALogger.e(TAG, "reportRecordStopResult", e);
        }
    }

    /**
     * Sends record_request_result: result goes under TYPE_KEY, reason is written under both
     * STATUS_KEY and RESULT_KEY, reasonCode goes under REASON_KEY and msg under FAIL_MSG_KEY, and
     * the current user id and both capture type names are added.
     */
    public static void reportRequestResult(String result, RecordCaptureType requestCaptureType,
                                           RecordCaptureType captureType, String reason, int reasonCode, int subCode,
                                           String msg, long duration) {
        if (PatchProxy.proxy(new Object[]{result, requestCaptureType, captureType, reason, new Integer(reasonCode), new Integer(subCode), msg, new Long(duration)}, null, changeQuickRedirect, true, "1b019c4782d2751d6184d2945df542e2") != null) {
            return;
        }
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast((ICoreDataService) ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(TYPE_KEY, result);
            jsonObject.put(STATUS_KEY, reason);
            jsonObject.put(RESULT_KEY, reason);
            jsonObject.put(REASON_KEY, reasonCode);
            jsonObject.put(SUB_CODE_KEY, subCode);
            jsonObject.put(FAIL_MSG_KEY, msg);
            jsonObject.put(DURATION_KEY, duration);
            jsonObject.put(USER_ID_KEY, dataService.getUserId());
            jsonObject.put(REQUEST_CAPTURE_TYPE_KEY, captureTypeName(requestCaptureType));
            jsonObject.put(CAPTURE_TYPE_KEY, captureTypeName(captureType));
            dataService.sendLog(RECORD_REQUEST_RESULT, jsonObject);
        } catch (JSONException e) {
            ALogger.e(TAG, "reportRequestResult", e);
        }
    }

    /**
     * Records a pop-ball change from fromStatus to toStatus, tagged with the current user id.
     */
    public static void reportPopBallClick(String fromStatus, String toStatus) {
        if (PatchProxy.proxy(new Object[]{fromStatus, toStatus}, null, changeQuickRedirect, true, "d5f9b25ceb2ecc0e290edc1f70ff87fc") != null) {
            return;
        }
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast((ICoreDataService) ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(FROM_STATUS_KEY, fromStatus);
            jsonObject.put(TO_STATUS_KEY, toStatus);
            jsonObject.put(USER_ID_KEY, dataService.getUserId());
            dataService.sendLog(RECORD_POPBALL_CLICK, jsonObject);
        } catch (JSONException e) {
            ALogger.e(TAG, "reportPopBallClick", e);
        }
    }

    /**
     * Reports the outcome of a pop-ball action with the current user id; msg is stored under
     * REASON_KEY.
     */
    public static void reportPopBallResult(String result, long duration, String msg) {
        if (PatchProxy.proxy(new Object[]{result, new Long(duration), msg}, null, changeQuickRedirect, true, "c702b21a4a391d417fb776eb53d00ed0") != null) {
            return;
        }
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast((ICoreDataService) ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RESULT_KEY, result);
            // The duration is written as its decimal string, so 1500 becomes "1500" rather than a
            // JSON number.
            jsonObject.put(DURATION_KEY, String.valueOf(duration));
            jsonObject.put(REASON_KEY, msg);
            jsonObject.put(USER_ID_KEY, dataService.getUserId());
            dataService.sendLog(RECORD_POPBALL_RESULT, jsonObject);
        } catch (JSONException e) {
            ALogger.e(TAG, "reportPopBallResult", e);
        }
    }

    /**
     * Unlike the other methods, here the service lookup is inside the try and every Exception is
     * caught and printed. A failure in the lookup, the payload or sendLog therefore does not reach
     * the caller.
     */
    public static void reportHookError(int disableType) {
        if (PatchProxy.proxy(new Object[]{new Integer(disableType)}, null, changeQuickRedirect, true, "cbcecaa1b696ee18ccffcf1edd850b68") != null) {
            return;
        }
        try {
            ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast((ICoreDataService) ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(DISABLE_TYPE_KEY, disableType);
            dataService.sendLog(HOOK_ERROR_INFO_EVENT, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * captureType is written under REQUEST_CAPTURE_TYPE_KEY; this payload has no CAPTURE_TYPE_KEY
     * entry.
     */
    public static void reportRecordStart(String type, RecordCaptureType captureType) {
        if (PatchProxy.proxy(new Object[]{type, captureType}, null, changeQuickRedirect, true, "3d896efa21c5deb708139f574f4952ba") != null) {
            return;
        }
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast((ICoreDataService) ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(TYPE_KEY, type);
            jsonObject.put(REQUEST_CAPTURE_TYPE_KEY, captureTypeName(captureType));
            dataService.sendLog(RECORD_START, jsonObject);
        } catch (JSONException e) {
            ALogger.e(TAG, "reportRecordStart", e);
        }
    }

    /**
     * Carries the type and both capture type names but no outcome; the outcome is sent separately
     * by reportRecordStopResult.
     */
    public static void reportRecordStop(String type, RecordCaptureType requestCaptureType, RecordCaptureType
            captureType) {
        if (PatchProxy.proxy(new Object[]{type, requestCaptureType, captureType}, null, changeQuickRedirect, true, "fc81604ba7232919e5f2753b60d8adf4") != null) {
            return;
        }
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast((ICoreDataService) ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(TYPE_KEY, type);
            jsonObject.put(REQUEST_CAPTURE_TYPE_KEY, captureTypeName(requestCaptureType));
            jsonObject.put(CAPTURE_TYPE_KEY, captureTypeName(captureType));
            dataService.sendLog(RECORD_STOP, jsonObject);
        } catch (JSONException e) {
            ALogger.e(TAG, "reportRecordStop", e);
        }
    }

    /**
     * Sends record_save_result with the outcome and failure details; a null failMsg drops that
     * key.
     */
    public static void reportRecordSaveResult(String result, int failStatus, String failMsg) {
        if (PatchProxy.proxy(new Object[]{result, new Integer(failStatus), failMsg}, null, changeQuickRedirect, true, "de7137ff1bab6d7661d5dee9e936ff70") != null) {
            return;
        }
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast((ICoreDataService) ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RESULT_KEY, result);
            jsonObject.put(FAIL_STATUS_KEY, failStatus);
            jsonObject.put(FAIL_MSG_KEY, failMsg);
            dataService.sendLog(RECORD_SAVE_RESULT, jsonObject);
        } catch (JSONException e) {
            ALogger.e(TAG, "reportRecordSaveResult", e);
        }
    }

    /**
     * Sends record_save with a null payload, so nothing is built and there is no try block.
     */
    public static void reportRecordSave() {
        if (PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, "bb88d23722db22503a91d3cf2e2a92f5") != null) {
            return;
        }
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast((ICoreDataService) ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        dataService.sendLog(RECORD_SAVE, null);
    }

    /**
     * Compares by identity, so null or any other constant maps to "unknown". For example,
     * AndroidScreenCapture gives "screen_record" and GameEngineCapture gives "hook_record".
     */
    public static String captureTypeName(RecordCaptureType captureType) {
        return captureType == RecordCaptureType.AndroidScreenCapture ? "screen_record"
                : captureType == RecordCaptureType.GameEngineCapture ? "hook_record" : "unknown";
    }
}
