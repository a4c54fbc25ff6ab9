package jaldalix.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.common.host.delegate.api.HostService;
import com.bytedance.ttgame.tob.common.host.framework.lifecycle.ActivityLifecycleManager;
import com.bytedance.ttgame.tob.common.host.framework.lifecycle.AppLifecycleManager;
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors;
import com.bytedance.ttgame.tob.framework.service.annotation.ILifecycleService;
import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.framework.service.common.IModuleRegister;
import com.bytedance.ttgame.tob.framework.service.common.ModuleRegister__zeus_screenrecord_plugin;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;

import jaldalix.device.Device;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game SDK host's part, under Robolectric: the plug-in framework has attached the plug-in's
 * application (PluginApplication, named in the plug-in's manifest), the module register's services
 * go into ServiceManager, the host hands in its core data service and host service, starts its
 * activity trackers and the game's activity, and gives the lifecycle services onInit. It also
 * answers for the user (screen-capture consent, permissions) and lets time pass.
 */
public final class Host implements ICoreDataService, HostService, HostService.NpthDelegate {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<Activity> game;
    public boolean screenSwitch = true;
    public boolean cloud;
    /** Each sendLog as "event params". */
    public final List<String> logs = new ArrayList<>();
    public final Map<String, String> crashTags = new HashMap<>();

    public static Host start() {
        Host host = new Host();
        ShadowHostContext.reset();
        Device.install();
        ServiceManager.registerService(ICoreDataService.class, host);
        ServiceManager.registerService(HostService.class, host);
        ActivityLifecycleManager.getInstance();
        AppLifecycleManager.getInstance();
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        host.game = Robolectric.buildActivity(Activity.class).setup();
        IModuleRegister register = new ModuleRegister__zeus_screenrecord_plugin();
        ServiceManager.registerModule(register);
        for (Class<? extends IService> api : register.getLifecycleServices()) {
            ((ILifecycleService) ServiceManager.getService(api)).onInit(host.app);
        }
        host.idle();
        return host;
    }

    public <T> T service(Class<T> api) {
        return ServiceManager.getService(api);
    }

    /** Runs what the main thread, the disk thread and the plug-in's services have pending. */
    public void idle() {
        for (int round = 0; round < 5; round++) {
            CountDownLatch disk = new CountDownLatch(1);
            AppExecutors.getInstance().diskIO().execute(disk::countDown);
            try {
                disk.await(5, TimeUnit.SECONDS);
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
            ShadowHostContext.sweep();
        }
    }

    /** Lets this much time pass on every clock, the main thread running meanwhile. */
    public void pass(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        idle();
    }

    /** Waits until the condition holds, idling meanwhile; false if it never does. */
    public boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
        }
        return condition.getAsBoolean();
    }

    /** The user's answer to the screen-capture consent dialog the plug-in opened, if it opened one. */
    public boolean answerConsent(boolean granted) {
        idle();
        // Robolectric keeps one list of requests for all activities; the answer goes to the one that asked.
        ShadowActivity.IntentForResult request = shadowOf(game.get()).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        shadowOf(ShadowHostInstrumentation.asker(request.intent)).receiveResult(request.intent,
                granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                granted ? new Intent().putExtra("projection", "granted") : null);
        idle();
        return true;
    }

    /** The user's tap on the plug-in's view with this id, in any window of the game. */
    public boolean tap(int viewId) {
        View view = view(viewId);
        if (view == null) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        return true;
    }

    /** The plug-in's view with this id in any window of the game, or null. */
    public <T extends View> T view(int viewId) {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(game.get().getWindowManager())).getViews()) {
            T view = root.findViewById(viewId);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    @Override
    public Activity getGameActivity() {
        return game == null ? null : game.get();
    }

    @Override
    public Context getAppContext() {
        return app;
    }

    @Override
    public boolean getScreenSwitch() {
        return screenSwitch;
    }

    @Override
    public boolean isRunningCloud() {
        return cloud;
    }

    @Override
    public boolean isDebugMode() {
        return true;
    }

    @Override
    public String getUserId() {
        return "player-1";
    }

    @Override
    public void sendLog(String eventName, JSONObject params) {
        logs.add(eventName + " " + params);
    }

    @Override
    public NpthDelegate getNpthDelegate() {
        return this;
    }

    @Override
    public void addOrReplaceTag(String key, String value) {
        crashTags.put(key, value);
    }

    /** The host's record_feature_control_config setting, as its server sends it (JSON). */
    public void settings(String recordFeatureControlConfig) {
        app.getSharedPreferences("host_settings", 0).edit()
                .putString("record_feature_control_config", recordFeatureControlConfig).commit();
    }
}
