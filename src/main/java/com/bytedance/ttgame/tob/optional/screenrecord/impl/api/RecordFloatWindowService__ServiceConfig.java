/*
 * Creates RecordFloatWindowServiceImpl objects for the RecordFloatWindowService interface.
 * newInstance returns a patch result when the Robust hook supplies one and otherwise calls
 * newInstance_2, which may itself be patched before it constructs the implementation.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.api;

import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

@SuppressWarnings("unchecked")
public class RecordFloatWindowService__ServiceConfig implements IServiceConfig<RecordFloatWindowService> {
    @Override
    public Object newInstance() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "3274030b583b352e2a19408461489cc2");
        if (patchProxyResult != null) {
            return patchProxyResult.result;
        }

        return newInstance_2();
    }

    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Both proxy calls are checked in turn, so an unpatched call passes two hook checks before
     * construction.
     */
    public RecordFloatWindowService newInstance_2() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "3274030b583b352e2a19408461489cc2");
        if (patchProxyResult != null) {
            return (RecordFloatWindowService) patchProxyResult.result;
        }

        return new com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordFloatWindowServiceImpl();
    }

    @Override
    public String getApiName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService";
    }

    @Override
    public String getImplName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordFloatWindowServiceImpl";
    }

    /**
     * True. RecordFloatWindowService is the last class added to the register's lifecycle list,
     * though it is the first entry put into the service map.
     */
    @Override
    public boolean isLifecycle() {
        return true;
    }
}
