/*
 * Maps the RecordCoreService interface to a new RecordCoreServiceImpl on each request. Both
 * creation methods first offer the call to the Robust PatchProxy hook. The api and impl names are
 * returned as fixed strings that match those classes.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.api;

import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

@SuppressWarnings("unchecked")
public class RecordCoreService__ServiceConfig implements IServiceConfig<RecordCoreService> {
    /**
     * Untyped entry point exposed by the IServiceConfig contract; its only unpatched path is
     * newInstance_2.
     */
    @Override
    public Object newInstance() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "c801129f7b4fdf16f2b9eafdd3b69768");
        if (patchProxyResult != null) {
            return patchProxyResult.result;
        }

        return newInstance_2();
    }

    public static ChangeQuickRedirect changeQuickRedirect;
    public RecordCoreService newInstance_2() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "c801129f7b4fdf16f2b9eafdd3b69768");
        if (patchProxyResult != null) {
            return (RecordCoreService) patchProxyResult.result;
        }

        return new com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordCoreServiceImpl();
    }

    /**
     * Returns the fully qualified interface name as a literal, so renaming or moving the interface
     * means updating this string by hand.
     */
    @Override
    public String getApiName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService";
    }

    @Override
    public String getImplName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordCoreServiceImpl";
    }

    /**
     * True, matching RecordCoreService's entry in the register's lifecycle list.
     */
    @Override
    public boolean isLifecycle() {
        return true;
    }
}
