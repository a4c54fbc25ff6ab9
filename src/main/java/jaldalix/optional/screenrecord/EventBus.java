/*
 * Singleton event bus that maps each subscriber to the event classes it wants and delivers posted
 * events to every subscriber registered for the event's exact runtime class. Posting runs delivery
 * either on the caller's thread or through the main looper, and the same main-thread Handler also
 * runs plain delayed runnables. A read-write lock guards the subscriber map, so lookups can run
 * together while subscribe and unsubscribe take exclusive access.
 */
package jaldalix.optional.screenrecord;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EventBus {
    private static final String TAG = "EventBus";
    /**
     * Bound to the main looper, so every posted runnable and every main-thread delivery runs
     * there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys mean that a subscriber with no other strong references can drop out of the map
     * without any call to unsubscribe.
     */
    private final WeakHashMap<EventSubscriber, Set<Class<?>>> subscribers = new WeakHashMap();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Per-thread list that findSubscribers reuses so it does not allocate a new one on each
     * lookup.
     */
    private final ThreadLocal<List<EventSubscriber>> dispatchQueue = new ThreadLocal();

    public static EventBus getInstance() {
        return EventBusHolder.INSTANCE;
    }

    // Collects the subscribers of the event's class into a per-thread reused list
    private List<EventSubscriber> findSubscribers(Object event) {
        List list = (List)ZeusTransformUtils.preCheckCast(this.dispatchQueue.get(), List.class, "jaldalix.plugin.screenrecord");
        if (list == null) {
            list = new ArrayList();
            this.dispatchQueue.set(list);
        }
        // Cleared first, because the list still holds the previous lookup's result for this
        // thread.
        list.clear();
        try {
            this.lock.readLock().lock();
            for (Object entryObject : this.subscribers.entrySet()) {
                Map.Entry entry = (Map.Entry)ZeusTransformUtils.preCheckCast(entryObject, Map.Entry.class, "jaldalix.plugin.screenrecord");
                Set set = (Set)ZeusTransformUtils.preCheckCast(entry.getValue(), Set.class, "jaldalix.plugin.screenrecord");
                // Only the exact class matches, so an event whose class is a subclass of a
                // subscribed class is not delivered.
                if (!set.contains(event.getClass())) continue;
                list.add(entry.getKey());
            }
            // The returned list is the thread-local instance, and the next lookup on the same
            // thread overwrites it.
            return list;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public void postMainThread(Object event) {
        this.post(event, true);
    }

    public void subscribe(EventSubscriber eventSubscriber, Class<?> clazz) {
        eventSubscriber = (EventSubscriber)ZeusTransformUtils.wrapperContextForParams(eventSubscriber, EventSubscriber.class, "jaldalix.plugin.screenrecord");
        // A null subscriber or a null class makes the call do nothing.
        if (eventSubscriber == null || clazz == null) return;
        Set<Class<?>> set;
        // The first class for a subscriber creates its set under the map lock. Classes go into the
        // copy-on-write set without the lock, and duplicates are ignored.
        try {
            this.lock.writeLock().lock();
            set = (Set<Class<?>>)ZeusTransformUtils.preCheckCast(this.subscribers.get(eventSubscriber), Set.class, "jaldalix.plugin.screenrecord");
            if (set == null) {
                set = new CopyOnWriteArraySet();
                this.subscribers.put(eventSubscriber, set);
            }
        } finally {
            this.lock.writeLock().unlock();
        }
        set.add(clazz);
    }

    public void unsubscribe(EventSubscriber eventSubscriber) {
        eventSubscriber = (EventSubscriber)ZeusTransformUtils.wrapperContextForParams(eventSubscriber, EventSubscriber.class, "jaldalix.plugin.screenrecord");
        if (eventSubscriber == null) return;
        try {
            this.lock.writeLock().lock();
            // Returning here still runs the finally block, so the write lock is released when the
            // subscriber was not registered.
            if (this.subscribers.remove(eventSubscriber) == null) return;
            Logger.d(TAG, "unSubscribe: remove " + eventSubscriber.getClass().getSimpleName());
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public void removeCallbacks(Runnable runnable) {
        runnable = (Runnable)ZeusTransformUtils.wrapperContextForParams(runnable, Runnable.class, "jaldalix.plugin.screenrecord");
        // Cancels only pending posts of this runnable; a run already in progress is not affected.
        this.mainHandler.removeCallbacks(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        runnable = (Runnable)ZeusTransformUtils.wrapperContextForParams(runnable, Runnable.class, "jaldalix.plugin.screenrecord");
        this.mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * With onMainThread true, delivery happens on the main thread: synchronously if already there,
     * otherwise posted. With false, subscribers run on the caller's thread.
     */
    public void post(Object event, boolean onMainThread) {
        Logger.d(TAG, "postEvent: event:" + event);
        if (onMainThread) {
            // Compares the current thread with the main looper's thread to decide whether delivery
            // can run inline.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                this.dispatch(event);
            } else {
                // Asynchronous branch: the caller returns before any subscriber has seen the
                // event.
                this.mainHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        EventBus.this.dispatch(event);
                    }
                });
            }
        } else {
            this.dispatch(event);
        }
    }

    private void dispatch(Object event) {
        // Copied, because a subscriber that posts during delivery refills the per-thread list.
        List<EventSubscriber> list = new ArrayList<>(this.findSubscribers(event));
        // An event that no one subscribes to is only logged.
        if (list.isEmpty()) {
            Logger.d(TAG, "not subscriber: " + event);
            return;
        }
        int n = 0;
        // Subscribers are called one after another on the current thread, in the map's iteration
        // order; an exception from one stops delivery to the rest.
        while (n < list.size()) {
            ((EventSubscriber)ZeusTransformUtils.preCheckCast(list.get(n), EventSubscriber.class, "jaldalix.plugin.screenrecord")).onBusEvent(event);
            ++n;
        }
    }

    public void clear() {
        // Drops every pending message and runnable on the main handler, including posted events
        // not yet delivered and postDelayed tasks, but leaves subscriptions in place.
        this.mainHandler.removeCallbacksAndMessages(null);
    }

    public static interface EventSubscriber {
        public void onBusEvent(Object event);
    }

    public static class EventBusHolder {
        /**
         * Created when the holder class is first initialized, which getInstance triggers.
         */
        static final EventBus INSTANCE = new EventBus();

        EventBusHolder() {
        }
    }
}
