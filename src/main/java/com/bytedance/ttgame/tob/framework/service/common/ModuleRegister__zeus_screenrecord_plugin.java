/*
 * Builds the service table for the screen-record plugin: registerServices maps six service
 * interfaces to config objects that create their implementations, and getLifecycleServices lists
 * the four of those interfaces that also get lifecycle handling. Each method first offers its call
 * to the Robust PatchProxy hook through the shared static changeQuickRedirect. It builds its own
 * result only when that hook returns null. Every entry is added inside its own try block, so a
 * class that fails to load or construct drops only that entry.
 */
package com.bytedance.ttgame.tob.framework.service.common;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRegister__zeus_screenrecord_plugin implements IModuleRegister {
    public ModuleRegister__zeus_screenrecord_plugin() {
    }

    /**
     * Robust redirect handle shared by both methods; nothing in this class assigns it, and it is
     * passed as-is to each PatchProxy.proxy call.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Keys are service interface classes and values are their config objects. The HashMap does not
     * keep insertion order, so callers cannot rely on any order of entries.
     */
    public Map<Class<? extends IService>, IServiceConfig<? extends IService>> registerServices() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this,
            changeQuickRedirect, false, "a7f92cf7ed80916e122e5111df8f80f3");
        // A non-null proxy result means a patch answered the call, and its result is returned in
        // place of the table built below.
        if (patchProxyResult != null) {
            return (Map<Class<? extends IService>, IServiceConfig<? extends IService>>) patchProxyResult.result;
        }

        Map<Class<? extends IService>, IServiceConfig<? extends IService>> map = new HashMap<>();
        try {
            // Catching Throwable rather than Exception also covers linkage errors such as
            // NoClassDefFoundError when a referenced class is absent; the entry is then skipped
            // and the rest are still added.
            map.put(com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService.class, new com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService__ServiceConfig());
        }catch (Throwable t) {
            // catch exception: ignore!
        }
        try {
            map.put(com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService.class, new com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService__ServiceConfig());
        }catch (Throwable t) {
            // catch exception: ignore!
        }
        try {
            map.put(com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService.class, new com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService__ServiceConfig());
        }catch (Throwable t) {
            // catch exception: ignore!
        }
        try {
            map.put(com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenRecordProxyService.class, new com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenRecordProxyService__ServiceConfig());
        }catch (Throwable t) {
            // catch exception: ignore!
        }
        try {
            map.put(com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService.class, new com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService__ServiceConfig());
        }catch (Throwable t) {
            // catch exception: ignore!
        }
        try {
            map.put(com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService.class, new com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService__ServiceConfig());
        }catch (Throwable t) {
            // catch exception: ignore!
        }
        // If every put fails, the result is an empty map rather than null.
        return map;
    }

    /**
     * Returns the lifecycle interfaces in the order they are added. They are the four whose
     * configs answer true from isLifecycle, so a change here must be matched there.
     */
    public List<Class<? extends IService>> getLifecycleServices() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{}, this,
            changeQuickRedirect, false, "55de0995f6477e963036c7737cb7033e");
        if (patchProxyResult != null) {
            return (List<Class<? extends IService>>) patchProxyResult.result;
        }

        List<Class<? extends IService>> list = new ArrayList<>();
        try {
            list.add(com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService.class);
        }catch (Throwable t) {
            // catch exception: ignore!
        }
        try {
            list.add(com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService.class);
        }catch (Throwable t) {
            // catch exception: ignore!
        }
        try {
            list.add(com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService.class);
        }catch (Throwable t) {
            // catch exception: ignore!
        }
        try {
            list.add(com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService.class);
        }catch (Throwable t) {
            // catch exception: ignore!
        }
        return list;
        }
    }
