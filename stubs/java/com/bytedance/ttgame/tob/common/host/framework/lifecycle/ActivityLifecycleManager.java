// Stand-in for the host SDK's activity tracker, which no registry serves. The host starts it before its
// first activity and keeps the last resumed activity until that one is destroyed.
package com.bytedance.ttgame.tob.common.host.framework.lifecycle;

import android.app.Activity;
import android.app.Application;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;

import java.lang.ref.WeakReference;

public class ActivityLifecycleManager extends ActivityLifecycleStubCallbacks {
    private static ActivityLifecycleManager instance;
    private Application application;
    private WeakReference<Activity> top = new WeakReference<>(null);

    public static synchronized ActivityLifecycleManager getInstance() {
        Application application = (Application) ServiceManager.getService(ICoreDataService.class)
                .getAppContext().getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new ActivityLifecycleManager();
            instance.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public Activity getTopActivity() {
        return top.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        top = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (top.get() == activity) {
            top = new WeakReference<>(null);
        }
    }
}
