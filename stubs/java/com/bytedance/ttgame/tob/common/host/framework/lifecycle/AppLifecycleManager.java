// Stand-in for the host SDK's foreground tracker, which no registry serves: the app is in the
// background while none of its activities is started. The host starts it before its first activity.
package com.bytedance.ttgame.tob.common.host.framework.lifecycle;

import android.app.Activity;
import android.app.Application;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;

public class AppLifecycleManager extends ActivityLifecycleStubCallbacks {
    private static AppLifecycleManager instance;
    private Application application;
    private int started;

    public static synchronized AppLifecycleManager getInstance() {
        Application application = (Application) ServiceManager.getService(ICoreDataService.class)
                .getAppContext().getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new AppLifecycleManager();
            instance.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public boolean isBackground() {
        return started <= 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }
}
