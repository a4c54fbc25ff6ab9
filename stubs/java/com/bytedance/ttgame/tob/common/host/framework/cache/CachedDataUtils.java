// Stand-in for the host SDK's key-value cache, which no registry serves: SharedPreferences of the
// host's application context.
package com.bytedance.ttgame.tob.common.host.framework.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;

public class CachedDataUtils {
    static SharedPreferences preferences(String name) {
        return ServiceManager.getService(ICoreDataService.class).getAppContext()
                .getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences("host_cache").getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences("host_cache").edit().putInt(key, value).apply();
    }
}
