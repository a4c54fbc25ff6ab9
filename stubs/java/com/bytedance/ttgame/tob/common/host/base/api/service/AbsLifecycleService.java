// Stand-in for the host SDK's lifecycle-service base class, which no registry serves.
package com.bytedance.ttgame.tob.common.host.base.api.service;

import android.content.Context;

import com.bytedance.ttgame.tob.framework.service.annotation.ILifecycleService;

public abstract class AbsLifecycleService implements ILifecycleService {
    @Override
    public void onInit(Context context) {
    }
}
