/*
 * Runs commands on a dedicated looper thread. The constructor starts a LooperThread whose
 * onPrepare builds a Handler on that thread's Looper, with this object as the callback. sendCmd
 * wraps a Cmd in a Message for that Handler. handleMessage unpacks it on the looper thread and
 * passes it to the subclass's handleCmd, then returns recyclable commands to the pool. Until the
 * handler exists, sendCmd returns false and removeAllCmd does nothing, so callers use
 * waitUntilReady first.
 */
package com.bytedance.ttgame.record.video.utils;

import android.os.Handler;
import android.os.Message;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

public abstract class HandlerWrapper implements Handler.Callback, IHandler {
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Written on the looper thread inside onPrepare and read from other threads; it stays null
     * until that thread has prepared its Looper.
     */
    protected Handler mHandler;
    private final LooperThread looperThread;

    public HandlerWrapper(String threadName) {
        looperThread = new LooperThread(threadName) {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void onPrepare() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                        "a32200220c35a7574148fbcbce11b4f4") != null) {
                    return;
                }
                // Runs under the LooperThread lock before ready waiters are signalled, so
                // waitUntilReady returns with this handler already set.
                mHandler = new Handler(looper(), HandlerWrapper.this);
            }
        };
        looperThread.start();
    }

    @Override
    public boolean isReady() {
        return mHandler != null;
    }

    @Override
    public void waitUntilReady() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "61a7fa83210c515f9025fee9bdd20221") != null) {
            return;
        }
        // Skips the lock when the handler already exists. Otherwise it blocks until the thread
        // signals ready or is no longer alive.
        if (!isReady()) {
            looperThread.waitUntilReady();
        }
    }

    @Override
    public boolean sendCmd(Cmd cmd) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{cmd}, this, changeQuickRedirect, false,
                "096b1a59f4b1ffeac3cebb58a4a9da42");
        if (patchResult != null) {
            return (Boolean) patchResult.result;
        }
        // The Cmd goes in as both the message what and its obj, and handleMessage relies on that
        // obj. When the handler is not yet built, the command is dropped and false is returned.
        if (mHandler != null)
            return mHandler.sendMessage(mHandler.obtainMessage(cmd.what, cmd));
        else
            return false;
    }

    @Override
    public void removeAllCmd() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "5d87e64e8e7016d2dc523020c45bcf1c") != null) {
            return;
        }
        // A null token makes Handler remove every pending callback and message, not just ones with
        // a given what.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean result = true;
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{msg}, this, changeQuickRedirect, false,
                "ba74ac4516025e9227e317f6096ba3ad");
        if (patchResult != null) {
            return (Boolean) patchResult.result;
        }
        if (ZeusTransformUtils.instanceOf(msg.obj, Cmd.class)) {
            Cmd cmd = (IHandler.Cmd) ZeusTransformUtils.preCheckCast(msg.obj, Cmd.class, "jaldalix.plugin.screenrecord");
            result = handleCmd(cmd);// 自定义
            // obtain always clears recyclable, so a command goes back to the pool only if code in
            // this package set the flag after obtaining it. The command must not be used after
            // handleCmd returns in that case.
            if (cmd.recyclable)
                Cmd.recycle(cmd);
        }
        return result;
    }

    @Override
    public void quitSafely() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "cb6150c6000d3c939906037bdc06c755") != null) {
            return;
        }
        // quitSafely lets messages that are already due finish before the loop ends; messages
        // scheduled for later are dropped.
        looperThread.looper().quitSafely();
    }

}
