/*
 * Describes how to create the screen-record service. newInstance hands off to newInstance_2, which
 * returns a new ScreenRecordService unless the Robust hook answers first. The name getters report
 * the interface and implementation as fixed strings.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.api;

import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

@SuppressWarnings("unchecked")
public class IScreenRecordService__ServiceConfig implements IServiceConfig<IScreenRecordService> {
    /**
     * Untyped entry point from IServiceConfig; a patch result returned here skips newInstance_2
     * entirely.
     */
    @Override
    public Object newInstance() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "91923a77219e31f2308e0f61db4c972a");
        if (patchProxyResult != null) {
            return patchProxyResult.result;
        }

        return newInstance_2();
    }

    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Builds a fresh object on each call, so every caller of newInstance gets a separate instance.
     */
    public IScreenRecordService newInstance_2() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "91923a77219e31f2308e0f61db4c972a");
        if (patchProxyResult != null) {
            return (IScreenRecordService) patchProxyResult.result;
        }

        return new com.bytedance.ttgame.tob.optional.screenrecord.impl.ScreenRecordService();
    }

    @Override
    public String getApiName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService";
    }

    @Override
    public String getImplName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.impl.ScreenRecordService";
    }

    /**
     * True, so IScreenRecordService is one of the four classes in
     * ModuleRegister__zeus_screenrecord_plugin.getLifecycleServices.
     */
    @Override
    public boolean isLifecycle() {
        return true;
    }
}
