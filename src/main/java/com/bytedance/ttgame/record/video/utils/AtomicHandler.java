/*
 * Runs commands on one dedicated worker thread: any thread can enqueue Cmd objects into a
 * double-buffered queue, and the worker swaps the buffers and passes each batch to the subclass's
 * handleCmd in arrival order. The constructor starts the thread, whose first step creates the
 * queue and native wait handle under lock and sets ready. So sendCmd and removeAllCmd do anything
 * only once isReady is true, and waitUntilReady blocks a caller until then. The waiting flag and
 * the native wait/wake pair let the worker sleep while the queue count is zero. quitSafely sets
 * quitting and wakes the worker, which finishes its batch, leaves the loop, then frees the queue
 * and native handle.
 */
package com.bytedance.ttgame.record.video.utils;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import jaldalix.optional.screenrecord.MonitorConstants;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs one worker thread, started in the constructor, that drains a double-buffered queue. The
 * senders and the worker's swap share one short lock. The worker blocks in the native wait while the queue is empty, and handles commands in
 * arrival order, one batch per swap.
 */
public abstract class AtomicHandler implements IHandler {
    private static final String TAG = "AtomicHandler";
    public static ChangeQuickRedirect changeQuickRedirect;
    private final static boolean sDebug = true;

    private final static int DEFAULT_CAPACITY = 32;

    /**
     * Requested slots per buffer; DoubleBuffQueue raises it to at least 16.
     */
    private final int capacity;
    private final Thread thread;
    /**
     * Created on the worker thread in init, so it is null until ready becomes true, and its
     * contents are reset by release once the loop ends.
     */
    private DoubleBuffQueue queue;
    /**
     * True only while the worker is inside awaitCommands; wakeNativeWaiter skips the native wake
     * at all other times.
     */
    private volatile boolean waiting = false;

    private final Lock lock = new ReentrantLock();
    /**
     * Signalled once init finishes, waking callers blocked in waitUntilReady.
     */
    private final Condition readyCondition = lock.newCondition();
    /**
     * Set by init and cleared when the loop ends, whether by quitting or by a thrown error;
     * sendCmd, removeAllCmd and isReady all read it.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Set by quitSafely; the worker checks it while waiting and again after each batch.
     */
    private final AtomicBoolean quitting = new AtomicBoolean(false);

    // native ptr
    private long nativeHandle = 0;

    private native long nativeInit(long ptr);

    private native void nativeWake(long ptr);

    private native void nativeWait(long ptr);

    private native void nativeDestroy(long ptr);

    /**
     * 初始化
     */
    private void init() {
        // When the PatchProxy call returns non-null, the body is skipped; the methods below that
        // begin with this call return the proxy's result instead of running their own code.
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "4747060495305aef24cfac01a57592f2") != null) {
            return;
        }
        this.queue = new DoubleBuffQueue(capacity);
        waiting = false;
        quitting.set(false);
        ready.set(true);
        // The current handle, 0 on first run, is passed in and replaced by the native result; a 0
        // result is only logged, and the worker still goes on to the loop.
        nativeHandle = nativeInit(nativeHandle);
        if (nativeHandle == 0) {
            UlienLog.e(TAG, "Failed to native atomic init");
        }
    }

    /**
     * 命令处理函数
     */
    @Override
    public abstract boolean handleCmd(Cmd cmd);

    /**
     * Builds the worker body: init, then a wait–swap–handle loop, then cleanup on every exit path.
     */
    private static Runnable createWorkerRunnable(final AtomicHandler handler) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{handler}, null, changeQuickRedirect, true, "f0dff5bb9be27cf3eb101b43a711e882");
        if (proxy != null) {
            return (Runnable) proxy.result;
        }
        return new Runnable() {
            @Override
            public void run() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "62ddfbdfa93bb9175559ecf5c10e5538") != null) {
                    return;
                }
                try {
                    String tName = Thread.currentThread().getName();
                    UlienLog.i(TAG, "==> thread " + tName + " start");
                    MonitorConstants.sdkEvent("threadStart")
                            .put("thread_name", tName)
                            .flush();
                    try {
                        // init and signalAll run under the same lock that waitUntilReady holds
                        // while checking ready, so a caller that saw ready as false cannot miss
                        // the signal.
                        handler.lock.lock();
                        handler.init();
                        handler.readyCondition.signalAll();
                    } finally {
                        handler.lock.unlock();
                    }
                    MonitorConstants.sdkEvent("threadReady")
                            .put("thread_name", tName)
                            .flush();
                    while (true) {
                        // 1. wait for cmds
                        handler.awaitCommands();

                        // 2. handle messages on front and swap
                        int count = handler.queue.swapQueue();
                        // Swapping makes the filled buffer the back one and zeroes the count, so
                        // new puts go to the other buffer while this batch runs. Example: state
                        // 0x00000003 becomes 0x10000000, count is 3, and backed() returns
                        // buffers[0], where those three were stored.
                        Queue queue = handler.queue.backed();
                        for (int i = 0; i < count; i++) {
                            Cmd cmd = queue.cmds[i];
                            handler.handleCmd(cmd);
                            // Only commands marked recyclable, as sendCmd(int) marks them, go back
                            // to the pool; a Cmd passed in by a caller is left to the caller.
                            if (cmd.recyclable) {
                                Cmd.recycle(cmd);
                            }
                        }

                        // 3. check quitting
                        if (handler.quitting.get()) {
                            handler.ready.set(false);
                            break;
                        }
                    }
                    UlienLog.i(TAG, "==> thread " + tName + " finish");
                    MonitorConstants.sdkEvent("threadEnd")
                            .put("thread_name", tName)
                            .flush();
                } catch (Throwable e) {
                    // An exception from init or handleCmd ends the worker: ready turns false so
                    // later sends return false, and the rethrow reaches the uncaught handler set
                    // in the constructor.
                    handler.ready.set(false);
                    throw new RuntimeException(e);
                } finally {
                    // Runs on every exit path; nothing in this class starts the worker again
                    // afterwards.
                    handler.queue.release();
                    handler.nativeDestroy(handler.nativeHandle);
                }
            }
        };
    }

    private void awaitCommands() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "8547e87ea5c8c6109c647833efe72f2a") != null) {
            return;
        }
        // Senders read waiting to decide whether to wake this thread; it is volatile and set
        // before the queue and quitting are read, so a sender either sees it or is seen here.
        waiting = true;
        // 循环等待直到队列有新消息，或直到quitSafely
        while ((this.queue.state.get() & DoubleBuffQueue.COUNT_MASK) == 0 && !this.quitting.get()) {
            // Blocks in native code until nativeWake is called; the loop then rechecks the count
            // and quitting, so a wake with no new command just waits again.
            nativeWait(nativeHandle);
        }
        waiting = false;
    }

    /**
     * Starting the thread here means init runs concurrently with the rest of construction, and
     * sends made before init completes return false.
     */
    public AtomicHandler(String name, int capacity) {
        this.capacity = capacity;
        this.thread = new Thread(createWorkerRunnable(this), name);
        this.thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (PatchProxy.proxy(new Object[]{t, e}, this, changeQuickRedirect, false, "51e1d7a6402bb79048efef1bb8b79fc9") != null) {
                    return;
                }
                e.printStackTrace();
                //捕获到异常之后 上报
                LooperThread.threadExceptionCatchAndReport(t, e);
            }
        });
        this.thread.start();
    }

    public AtomicHandler(String name) {
        // Gives 32 slots per buffer.
        this(name, DEFAULT_CAPACITY);
    }

    private void wakeNativeWaiter() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "126731ebb2df9cababc11ec3ad36dc06") != null) {
            return;
        }
        if (waiting) {
            // only wake the thread while it is waiting
            nativeWake(nativeHandle);
        }
    }

    public boolean sendCmd(int what) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{new Integer(what)}, this, changeQuickRedirect, false, "0f5c6ba6c3eae7a3f41e82f08c19a0c4");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        if (isReady()) {
            Cmd cmd = Cmd.obtain(what);
            // Marked recyclable so the worker returns this pooled Cmd to the pool after handleCmd.
            cmd.recyclable = true;
            return sendCmd(cmd);
        }
        return false;
    }

    /**
     * 发送消息句柄
     */
    @Override
    public boolean sendCmd(Cmd cmd) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{cmd}, this, changeQuickRedirect, false, "5d7f07e2e8bfb5d0ac0235d8fc3c843f");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        if (cmd == null) {
            return false;
        }

        if (isReady()) {
            // put returns false when the front buffer is full; the wake is attempted either way.
            boolean ret = queue.put(cmd);
            wakeNativeWaiter();
            return ret;
        } else {
            return false;
        }
    }


    /**
     * 当前handler thread是否准备OK
     */
    @Override
    public boolean isReady() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "a9b96998533bb26794fdd240d9f30f00");
        return proxy != null ? ((Boolean) proxy.result).booleanValue() : this.ready.get();
    }

    /**
     * 调用方线程wait，直到handler thread初始化完成
     */
    @Override
    public void waitUntilReady() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "130bddb8ea9a53299887e04efe3f0957") != null) {
            return;
        }
        if (isReady()) {
            return;
        }
        this.lock.lock();
        try {
            // The isAlive check ends the wait once the worker thread has exited.
            while (!this.ready.get() && this.thread.isAlive()) {
                // wait init, or handler thread quit
                this.readyCondition.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag for the caller; the method then returns, possibly before
            // the handler is ready.
            Thread.currentThread().interrupt();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void removeAllCmd() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "ac98f0d9a8f784802eb0ff82fc2b6f96") != null) {
            return;
        }
        // The queue exists only after init on the worker thread.
        if (isReady()) {
            this.queue.clear();
        }
    }

    /**
     * handler线程发送quit消息后，还会继续处理完队列消息后再结束线程
     * 关闭线程句柄
     */
    @Override

    public void quitSafely() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "2ec9e49ac034501e632257f1b19354e3") != null) {
            return;
        }
        // The worker reads this flag while it waits and after each batch, so queued commands still
        // run first.
        this.quitting.set(true);
        wakeNativeWaiter();
    }

    /**
     * 一个双缓冲的消息队列实现
     * <p>
     * 多线程并发访问队列，消息按到达顺序有序保存，先到先收。
     * 下面实现了一个简单的方法，队列只需要维护一个状态int；put、swap与clear持有mLock，swap不会落在put的计数与写入之间。
     * <p>
     * 1bit   [status flag] 第28位，标识当前前台队列
     * 28bit  [count]      消息数量
     * <p>
     * 1.put操作先state++并得到idx，如果idx < capacity,则放入前台队列
     * <p>
     * 2.swap操作，state置为翻转后的flag，返回原state的低28bit的值
     */
    public static class DoubleBuffQueue {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * Bit 28 selects the front buffer: clear means buffers[0], set means buffers[1].
         */
        final static int SWAP_FLAG = 0x10000000;
        /**
         * Low 28 bits count the slots claimed in the front buffer.
         */
        final static int COUNT_MASK = 0x0FFFFFFF;
        private final static int MIN_CAPACITY = 16;

        final Object mLock = new Object();
        final AtomicInteger state = new AtomicInteger(0);//第28位为标志位，低28位是数量计数

        final private Queue[] buffers = new Queue[2];
        final private int bufferCapacity;

        DoubleBuffQueue(int capacity) {
            // For example, capacity 8 gives 16 slots per buffer, and the default 32 gives 32.
            bufferCapacity = Math.max(MIN_CAPACITY, capacity);
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = new Queue(bufferCapacity);
            }
        }

        public boolean put(Cmd cmd) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{cmd}, this, changeQuickRedirect, false, "72ae342e7d02da6157ea23b35cd30a5a");
            if (proxy != null) {
                return ((Boolean) proxy.result).booleanValue();
            }
            // getAndIncrement claims a slot under mLock, so a swap sees the slot only once it is
            // stored. From state 0x10000003 it returns idx 3 in buffer 1 and leaves 0x10000004.
            synchronized (mLock) {
                int target = state.getAndIncrement();
                int idx = target & COUNT_MASK;

                if (idx < bufferCapacity) {
                    target = target & DoubleBuffQueue.SWAP_FLAG;  // 0 or SWAP_FLAG
                    target = target >> 28;          // 0 or 1
                    buffers[target].cmds[idx] = cmd;
                    return true;
                }
                // The buffer is full, so this undoes the claimed slot and the command is dropped.
                int next = state.decrementAndGet();
                if (sDebug) {
                    // 队列已满，回退计数
                    String comment = next != idx ? "and failed to resume old value" : "";
                    UlienLog.d(TAG, "put cmd["+  cmd.what + "] failed, " + comment);
                }
                return false;
            }
        }

        public int swapQueue() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "42e4f2845490514ce0e26f6eb80c6e4e");
            if (proxy != null) {
                return ((Integer) proxy.result).intValue();
            }
            synchronized (mLock) {
                int pre = state.get();
                // Writes the inverted flag with a zero count in one step; getAndSet returns the
                // whole prior state, whose low bits are the batch size.
                pre = state.getAndSet(~pre & SWAP_FLAG);
                return pre & COUNT_MASK;
            }
        }

        public Queue backed() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "22ffbbc78f2e94430b67dcb69cf7f13e");
            // The buffer opposite the front flag; right after swapQueue it is the one that was
            // just filled.
            return proxy != null ? (Queue) proxy.result : buffers[((state.get() & SWAP_FLAG) >> 28) ^ 0x01];
        }

        public Queue front() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "2cfe8c473dd03d471994b8e7844ffb89");
            // The buffer that put currently writes into.
            return proxy != null ? (Queue) proxy.result : buffers[(state.get() & SWAP_FLAG) >> 28];
        }


        public void clear() {
            if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "19f6c0402f8be8d3d486fea2b4c904c1") != null) {
                return;
            }
            // Only the count is reset, and the front flag stays, so the buffer the worker may be
            // handling stays back; old references stay in the arrays until they are overwritten or
            // released.
            synchronized (mLock) {
                state.set(state.get() & SWAP_FLAG);
            }
        }


        void release() {
            if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "138fc26d70f7e07d929f9717b3fe8d1d") != null) {
                return;
            }
            // Nulling both arrays drops the references to commands still held in the slots.
            state.set(0);
            Arrays.fill(buffers[0].cmds, null);
            Arrays.fill(buffers[1].cmds, null);
        }
    }

    /**
     * 单个消息队列
     */
    public static class Queue {
        /**
         * Fixed-size slots; entries past the current count can still hold commands from earlier
         * batches until they are overwritten.
         */
        Cmd[] cmds;

        Queue(int capacity) {
            this.cmds = new Cmd[capacity];
        }
    }
}
