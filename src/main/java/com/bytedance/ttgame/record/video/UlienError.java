/*
 * Base type for capture errors: an immutable code, a message and a creation time from
 * System.nanoTime. It also holds the three result codes that RecordResult stores.
 */
package com.bytedance.ttgame.record.video;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

/**
 * 录屏错误实体基类
 *
 */
public abstract class UlienError {
    public static ChangeQuickRedirect changeQuickRedirect;

    public final int code;
    public String message;
    public long eventTimeNs;

    /**
     * Leaves message null and eventTimeNs 0; only the two-argument form stamps the time.
     */
    public UlienError(int code){
        this.code = code;
    }

    public UlienError(int code, String message){
        this.code = code;
        this.message = message;
        // nanoTime only measures elapsed time, so eventTimeNs values are meaningful only compared
        // with each other, not as wall-clock time.
        this.eventTimeNs = System.nanoTime();
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "f579880c95a89b7e5e71860862d44c2a");
        if (result != null) {
            return (String) result.result;
        }
        return "UlienError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", eventTimeNs='" + eventTimeNs + '\'' +
                '}';
    }

    // RecordResult 的结果 Code
    public static final int RESULT_CANCELLED = -2;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_SUCCESS = 0;
}
