/*
 * Runs the application package's own services in-process under Robolectric, which does not do so
 * by itself. startService and bindService look up the service in the manifest, build and create it
 * through a ServiceController the first time, and post onStartCommand or onServiceConnected to the
 * main looper. A static map keyed by component holds each running service with its binder, started
 * flag and connections. stopService and unbindService clear their part and post sweep, which
 * destroys any entry that is neither started nor connected. Intents for other packages, and
 * connections never bound here, go to the superclass.
 */
package jaldalix.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does by itself and Robolectric does not: the plug-in's own services
 * that its manifest declares are created for the intents it starts or binds, get their start
 * commands and binder connections on the main thread, and are destroyed on the main thread once
 * stopped and unbound.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowHostContext extends ShadowContextImpl {
    /**
     * Keyed by component, so a later start or bind of the same service reaches the same instance;
     * launch adds entries, and only sweep and reset remove them.
     */
    private static final Map<ComponentName, Running> running = new HashMap<>();
    /**
     * Incremented on each start of an own service, so each onStartCommand gets a new id: the first
     * start after the class loads gets 1, the next 2.
     */
    private static int lastStartId;

    /**
     * State for one service, which stays alive while started is true or connections is non-empty.
     */
    private static final class Running {
        ServiceController<? extends Service> controller;
        /**
         * The binder from the first onBind, handed to every later connection without calling
         * onBind again.
         */
        IBinder binder;
        boolean started;
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    /**
     * Robolectric calls this between tests; emptying the map keeps services from carrying over
     * into the next test.
     */
    @Resetter
    public static void reset() {
        ShadowContextImpl.reset();
        running.clear();
    }

    /** The running instance of one of the plug-in's services, or null. */
    static <T extends Service> T service(Class<T> type) {
        // Builds the same key that own() yields for an explicit intent naming this class in the
        // application package.
        Running r = running.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        // Null when the service was never launched or has been swept.
        return r == null ? null : type.cast(r.controller.get());
    }

    /**
     * Only an explicit component in the application package counts; implicit intents and other
     * packages give null, which sends the call to the superclass.
     */
    private static ComponentName own(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null
                && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())
                ? component : null;
    }

    /** The running service for the intent, created first if need be; null if the manifest declares none. */
    private static Running launch(ComponentName component, Intent intent) {
        Running r = running.get(component);
        if (r == null) {
            // The manifest must declare the service, and the class to build comes from the
            // declared ServiceInfo rather than from the intent.
            ResolveInfo declared = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            if (declared == null) {
                return null;
            }
            r = new Running();
            try {
                // create() runs onCreate at once, so the service exists before any start command
                // or bind is posted.
                r.controller = Robolectric.buildService(
                        Class.forName(declared.serviceInfo.name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                // A manifest entry naming a class missing from the classpath fails here instead of
                // returning null.
                throw new IllegalArgumentException("no service " + component, e);
            }
            running.put(component, r);
        }
        return r;
    }

    private static void post(Runnable runnable) {
        // Callbacks run only when the test idles the main looper, so they arrive after the calling
        // method has returned.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Destroys the services that are stopped and have no connection left. */
    static void sweep() {
        // Iterates over a copy because entries are removed inside the loop.
        for (Map.Entry<ComponentName, Running> entry : new ArrayList<>(running.entrySet())) {
            Running r = entry.getValue();
            // A service that was never started, was stopped from outside, or called stopSelf
            // counts as stopped.
            boolean stopped = !r.started || shadowOf(r.controller.get()).isStoppedBySelf();
            // The two-argument remove succeeds only if the map still holds this same instance, so
            // a later sweep cannot destroy a service twice.
            if (r.connections.isEmpty() && stopped && running.remove(entry.getKey(), r)) {
                r.controller.destroy();
            }
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName component = own(intent);
        if (component == null) {
            return super.startService(intent);
        }
        Running r = launch(component, intent);
        if (r == null) {
            return null;
        }
        r.started = true;
        // The id is taken now rather than when the post runs, so ids follow the order of the
        // startService calls.
        int startId = ++lastStartId;
        post(() -> r.controller.get().onStartCommand(intent, 0, startId));
        return component;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        ComponentName component = own(intent);
        if (component == null) {
            return super.stopService(intent);
        }
        Running r = running.get(component);
        if (r != null) {
            r.started = false;
            // Destruction waits for the main looper; a bind that arrives first keeps the service
            // alive, because sweep then sees its connection.
            post(ShadowHostContext::sweep);
        }
        return r != null;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = own(intent);
        if (component == null) {
            return super.bindService(intent, connection, flags);
        }
        Running r = launch(component, intent);
        if (r == null) {
            return false;
        }
        if (r.binder == null) {
            // onBind runs at once on the calling thread; only onServiceConnected is posted.
            r.binder = r.controller.get().onBind(intent);
        }
        r.connections.add(connection);
        IBinder binder = r.binder;
        // Each bind posts its own onServiceConnected, even a repeat with the same connection,
        // while the set holds that connection only once.
        post(() -> connection.onServiceConnected(component, binder));
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        for (Running r : running.values()) {
            // Removes the connection from the first service that holds it and stops looking there.
            if (r.connections.remove(connection)) {
                post(ShadowHostContext::sweep);
                return;
            }
        }
        // Connections not bound here are left to Robolectric's own handling.
        super.unbindService(connection);
    }
}
