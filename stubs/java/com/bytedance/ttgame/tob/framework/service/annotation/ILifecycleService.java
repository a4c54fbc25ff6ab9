// Stand-in for the host's lifecycle-service API, which no registry serves: the host calls onInit
// once its services are registered.
package com.bytedance.ttgame.tob.framework.service.annotation;

import android.content.Context;

public interface ILifecycleService extends IService {
    void onInit(Context context);
}
