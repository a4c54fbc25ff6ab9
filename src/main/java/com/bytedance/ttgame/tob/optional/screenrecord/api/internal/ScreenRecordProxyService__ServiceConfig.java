/*
 * Creates ScreenRecordProxyServiceImpl objects for the ScreenRecordProxyService interface, which
 * lives in an internal api package while its implementation sits in impl.service. newInstance
 * defers to the typed newInstance_2 unless the Robust hook supplies a result.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.api.internal;

import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

@SuppressWarnings("unchecked")
public class ScreenRecordProxyService__ServiceConfig implements IServiceConfig<ScreenRecordProxyService> {
    @Override
    public Object newInstance() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "0e84533dc0a51305e24ef499c8715e66");
        if (patchProxyResult != null) {
            return patchProxyResult.result;
        }

        return newInstance_2();
    }

    /**
     * Static redirect handle handed to both proxy calls; no code here assigns it.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    public ScreenRecordProxyService newInstance_2() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "0e84533dc0a51305e24ef499c8715e66");
        if (patchProxyResult != null) {
            return (ScreenRecordProxyService) patchProxyResult.result;
        }

        // Each call constructs a new implementation object; nothing is cached.
        return new com.bytedance.ttgame.tob.optional.screenrecord.impl.service.ScreenRecordProxyServiceImpl();
    }

    @Override
    public String getApiName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenRecordProxyService";
    }

    @Override
    public String getImplName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.impl.service.ScreenRecordProxyServiceImpl";
    }

    /**
     * False, matching its absence from the register's lifecycle list, so this service is
     * registered only for creation.
     */
    @Override
    public boolean isLifecycle() {
        return false;
    }
}
