/*
 * Holds one frame-rate sample: a rate and two jank figures as public floats, plus a float buffer.
 * The default constructor makes a fresh 12-byte direct little-endian buffer, and the second
 * constructor uses one the caller passes in. toString first passes the call to PatchProxy and
 * returns its result if non-null. Otherwise it prints the three fields.
 */
package com.bytedance.ttgame.record.video.utils;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FPSMonitorStatus {
    public static ChangeQuickRedirect changeQuickRedirect;

    public float fps;
    public float bigJank;
    public float smallJank;

    public final transient FloatBuffer buffer;

    public FPSMonitorStatus() {
        // 12 bytes viewed as floats gives room for exactly three 4-byte values.
        buffer = ByteBuffer.allocateDirect(12).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
    }

    public FPSMonitorStatus(FloatBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "a1824255ca024927da385b87fbe1aec4");
        if (result != null) {
            return (String) result.result;
        }
        return "fps=" + fps + ", bigJank=" + bigJank + ", smallJank=" + smallJank;
    }
}
