/*
 * Provides RecordFileManageServiceImpl objects for the RecordFileManageService interface.
 * newInstance falls through to newInstance_2 when the Robust hook returns null, and the getters
 * give the two class names as string literals.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.api;

import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

@SuppressWarnings("unchecked")
public class RecordFileManageService__ServiceConfig implements IServiceConfig<RecordFileManageService> {
    @Override
    public Object newInstance() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "60437dca5721eab340838cd5901241f1");
        if (patchProxyResult != null) {
            return patchProxyResult.result;
        }

        return newInstance_2();
    }

    /**
     * Shared static handle passed to each PatchProxy.proxy call in this class; it is not assigned
     * here.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    public RecordFileManageService newInstance_2() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "60437dca5721eab340838cd5901241f1");
        if (patchProxyResult != null) {
            return (RecordFileManageService) patchProxyResult.result;
        }

        return new com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordFileManageServiceImpl();
    }

    @Override
    public String getApiName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService";
    }

    /**
     * Literal implementation name, which must stay equal to the class constructed in
     * newInstance_2.
     */
    @Override
    public String getImplName() {
        return "com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordFileManageServiceImpl";
    }

    /**
     * False, so this is one of the two registered services left out of the register's lifecycle
     * list.
     */
    @Override
    public boolean isLifecycle() {
        return false;
    }
}
