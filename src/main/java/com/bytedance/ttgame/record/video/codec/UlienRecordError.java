/*
 * Error type for recording failures, each one an int code with a text. Codes are grouped by
 * hundreds: 102 and 104 for the GL program and video encoding, 2xx for audio, 3xx for encoder and
 * muxer, and 500 and up for file paths and timeouts. create(code) takes the text from code2desc,
 * and create(code, description) keeps the caller's. No value here matches one in
 * UlienCaptureError, so one int names the error across both classes.
 */
package com.bytedance.ttgame.record.video.codec;

import com.bytedance.ttgame.record.video.UlienError;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

public class UlienRecordError extends UlienError {
    public static final int ERROR_CREATE_PROGRAM_FAILED = 102;
    public static final int ERROR_UNEXPECTED_ERROR_IN_VIDEO_ENCODING = 104;
    public static final int ERROR_START_AUDIO_REC_FAIL = 201;
    public static final int ERROR_AUDIO_ENCODE_ERROR = 202;
    public static final int ERROR_ENCODER_NOT_FOUND = 302;
    public static final int ERROR_ENCODER_CREATE_FAILED = 303;
    public static final int ERROR_UNEXPECTED_ENCODING_STATUS = 304;
    public static final int ERROR_UNEXPECTED_EOS = 305;
    public static final int ERROR_MUXER_CREATE_FAILED = 306;
    public static final int ERROR_MUXER_RELEASE_FAILED = 307;

    //500 ~ 599 业务错误
    public static final int ERROR_INVALID_FILE_PATH = 500;
    public static final int ERROR_FILE_EXISTS = 501;

    public static final int ERROR_WAIT_CAPTURE_RESULT_TIMEOUT = 502;

    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * This constructor passes no description to UlienError; create(code) is the path that fills
     * one from code2desc.
     */
    public UlienRecordError(int code) {
        super(code);
    }

    public UlienRecordError(int code, String description) {
        super(code, description);
    }

    public static UlienRecordError create(int code) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(code)}, null, changeQuickRedirect, true, "aecde375d549f5a20a3be0724a330b6a");
        if (result != null) {
            return (UlienRecordError) result.result;
        }
        return new UlienRecordError(code, code2desc(code));
    }

    /**
     * The given description is kept as is, even null or empty, and code2desc is not consulted.
     */
    public static UlienRecordError create(int code, String description) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(code), description}, null, changeQuickRedirect, true, "8b27864cd5a1560867bd55712f498a44");
        if (result != null) {
            return (UlienRecordError) result.result;
        }
        return new UlienRecordError(code, description);
    }

    /**
     * Known codes map to fixed texts. Any other value, such as 100 from UlienCaptureError, gets
     * the fallback text followed by the number.
     */
    public static String code2desc(int code) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(code)}, null, changeQuickRedirect, true, "f7a420ce958062f814242dd64d0cd6ce");
        if (result != null) {
            return (String) result.result;
        }
        switch (code) {
            case ERROR_CREATE_PROGRAM_FAILED:
                return "创建GLProgram失败";
            case ERROR_UNEXPECTED_ERROR_IN_VIDEO_ENCODING:
                return "视频编码错误";
            case ERROR_START_AUDIO_REC_FAIL:
                return "开始音频录制失败";
            case ERROR_AUDIO_ENCODE_ERROR:
                return "音频编码错误";
            case ERROR_ENCODER_NOT_FOUND:
                return "设备不支持所需编码器";
            case ERROR_ENCODER_CREATE_FAILED:
                return "配置编码器失败";
            case ERROR_UNEXPECTED_ENCODING_STATUS:
                return "编码时中发生错误";
            case ERROR_UNEXPECTED_EOS:
                return "编码时收到异常EOS";
            case ERROR_MUXER_CREATE_FAILED:
                return "创建音视频容器失败";
            case ERROR_MUXER_RELEASE_FAILED:
                return "释放MediaMuxer失败";
            case ERROR_INVALID_FILE_PATH:
                return "无效文件路径";
            case ERROR_FILE_EXISTS:
                return "文件已存在";
            case ERROR_WAIT_CAPTURE_RESULT_TIMEOUT:
                return "等待录制结果超时";
            default:
                return "未定义错误码:" + code;
        }
    }

    /**
     * Labels the output RecordError and shows the inherited code, message and eventTimeNs.
     */
    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "819795c5264740dd2d50a3a2032b52b5");
        if (result != null) {
            return (String) result.result;
        }
        return "RecordError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", eventTimeNs='" + eventTimeNs + '\'' +
                '}';
    }
}
