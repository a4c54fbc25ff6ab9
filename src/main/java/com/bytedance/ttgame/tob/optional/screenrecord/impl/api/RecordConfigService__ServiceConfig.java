/*
 * Supplies RecordConfigServiceImpl objects for the RecordConfigService interface through the
 * IServiceConfig contract. newInstance returns the patched result when the Robust hook gives a
 * non-null one; otherwise it delegates to newInstance_2, which constructs a new implementation.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.api;

import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

@SuppressWarnings("unchecked")
public class RecordConfigService__ServiceConfig implements IServiceConfig<RecordConfigService> {
    @Override
    public Object newInstance() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "59b1acc9de45f2c46aa1d387ad978895");
        if (patchProxyResult != null) {
            return patchProxyResult.result;
        }

        return newInstance_2();
    }

    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Typed factory; its cast of a patch result to RecordConfigService throws ClassCastException
     * if a patch returns some other type.
     */
    public RecordConfigService newInstance_2() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "59b1acc9de45f2c46aa1d387ad978895");
        if (patchProxyResult != null) {
            return (RecordConfigService) patchProxyResult.result;
        }

        return new com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordConfigServiceImpl();
    }

    @Override
    public String getApiName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService";
    }

    @Override
    public String getImplName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordConfigServiceImpl";
    }

    /**
     * True, and RecordConfigService is the first class added to the register's lifecycle list.
     */
    @Override
    public boolean isLifecycle() {
        return true;
    }
}
