/*
 * Declares the command-queue contract that HandlerWrapper fulfils: readiness checks, sending and
 * clearing commands, handling them on a worker thread, and shutting down. Cmd is the message type.
 * It carries what, two ints and an object, and its instances are drawn from and returned to a
 * static ModelPool. All obtain overloads funnel into the four-argument one, which reuses a pooled
 * instance or creates a new one and overwrites every field. Static methods first ask PatchProxy
 * and return its non-null result instead of running their body.
 */
package com.bytedance.ttgame.record.video.utils;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.ModelPool;

public interface IHandler {

    /**
     * 等待就绪
     */
    void waitUntilReady();

    /**
     * 是否已经就绪
     *
     * @return true - 已经就绪
     */
    boolean isReady();

    /**
     * 发送一条命令
     *
     * @param cmd 命令
     * @return true - 命令发送成功
     */
    boolean sendCmd(Cmd cmd);

    /**
     * 移除所有的命令
     */
    void removeAllCmd();

    /**
     * 处理一条命令，在子线程中回调
     *
     * @param cmd 命令
     * @return true - 处理成功
     */
    boolean handleCmd(Cmd cmd);

    /**
     * 释放资源
     */
    void quitSafely();

    class Cmd {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * One pool is shared by every handler in the process, so recycle and reset affect commands
         * across all of them.
         */
        private static final ModelPool<Cmd> pool = new ModelPool<>();

        public int what;
        public int arg1;
        public int arg2;
        public Object obj;

        /**
         * Package-private and reset by every obtain. When it is true, HandlerWrapper hands the
         * command back to the pool right after handleCmd.
         */
        transient boolean recyclable = false;

        public static Cmd obtain(int what) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{what}, null, changeQuickRedirect, true,
                    "e636b272edc5c845f261e18330363f8c");
            if (result != null) {
                return (Cmd) result.result;
            }
            // The three shorter overloads fill missing ints with 0 and a missing obj with null,
            // then delegate to the four-argument obtain.
            return obtain(what, 0, 0, null);
        }

        public static Cmd obtain(int what, Object obj) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{what, obj}, null, changeQuickRedirect, true,
                    "63fe2448cbec4e01b3cbfb282fba7c75");
            if (result != null) {
                return (Cmd) result.result;
            }
            return obtain(what, 0, 0, obj);
        }

        public static Cmd obtain(int what, int arg1, int arg2) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{what, arg1, arg2}, null, changeQuickRedirect,
                    true, "2172166968e8221bb2182636be18e6c6");
            if (result != null) {
                return (Cmd) result.result;
            }
            return obtain(what, arg1, arg2, null);
        }

        public static Cmd obtain(int what, int arg1, int arg2, Object obj) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{what, arg1, arg2, obj}, null,
                    changeQuickRedirect, true, "3f54f42e34798a06bcb4fc62766efa61");
            if (result != null) {
                return (Cmd) result.result;
            }
            // obtain may return null when the pool is empty, hence the fallback below.
            Cmd cmd = (Cmd) ZeusTransformUtils.preCheckCast(pool.obtain(false), Cmd.class, "jaldalix.plugin.screenrecord");
            if (cmd == null) {
                cmd = new Cmd();
            }
            // Every field is overwritten, so values left on a reused instance by an earlier use
            // never leak into the new command.
            cmd.what = what;
            cmd.arg1 = arg1;
            cmd.arg2 = arg2;
            cmd.obj = obj;
            // Cleared so a pooled instance does not carry a recyclable flag set by its previous
            // user.
            cmd.recyclable = false;
            return cmd;
        }

        public static void recycle(Cmd cmd) {
            if (PatchProxy.proxy(new Object[]{cmd}, null, changeQuickRedirect, true,
                    "ce3e439cbfdf7e6d5a33a045f9c2a692") != null) {
                return;
            }
            // The caller gives up the command here; keeping a reference and reusing it can collide
            // with a later obtain that returns the same instance.
            pool.recycle(cmd);
        }

        /**
         * 释放内存
         */
        public static void reset() {
            if (PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                    "80cdf5d361a5100dcf7aa32792022f99") != null) {
                return;
            }
            // Clears the shared pool; later obtain calls fall back to new instances until commands
            // are recycled again.
            pool.release();
        }
    }

}
