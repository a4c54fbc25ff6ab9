/*
 * Plugin entry application that, when its base context is attached, wraps that context for the
 * screen-record plugin and registers two plugin activities against host stub activity names. Each
 * method first passes its arguments to PatchProxy.proxy and returns early when that call gives
 * back a non-null result, so the rest of the body runs only otherwise.
 */
package com.bytedance.ttgame.tob.screenrecord;

import android.content.Context;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.volcengine.zeus.ZeusApplication;
import com.volcengine.zeus.transform.ZeusTransformUtils;

public class PluginApplication extends ZeusApplication {
    /**
     * Redirect target read by every PatchProxy.proxy call in this class.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    @Override
    public void attachBaseContext(Context base) {
        if (PatchProxy.proxy(new Object[]{base}, this, PluginApplication.changeQuickRedirect, false, "bec6af834cbcc5a33f474425f65fdce1") != null) return;
        super.attachBaseContext((Context) ZeusTransformUtils.wrapperContextForParams(base, Context.class, "jaldalix.plugin.screenrecord"));
        // Map the plugin activities onto the host's stub activities
        ZeusTransformUtils.registerZeusActivityStub("com.bytedance.ttgame.tob.packer.screenrecord".concat(".StubActivity").concat("$").concat("Activity_Sr_T_SingleTop1"), new String[]{"com.bytedance.ttgame.replay.ScreenRecordHandlerActivity"}, "jaldalix.plugin.screenrecord");
        // Each stub name is the packer package plus ".StubActivity$" plus a suffix, and each stub
        // serves one plugin activity.
        ZeusTransformUtils.registerZeusActivityStub("com.bytedance.ttgame.tob.packer.screenrecord".concat(".StubActivity").concat("$").concat("AppCompat_Behind_SingleTop1"), new String[]{"com.bytedance.ttgame.tob.optional.screenrecord.impl.activity.ScreenRecordActivity"}, "jaldalix.plugin.screenrecord");
    }

    private static void stub(String string, String ... stringArray) {
        if (PatchProxy.proxy(new Object[]{string, stringArray}, null, PluginApplication.changeQuickRedirect, true, "4746e99eeaa88c25ebaa88cd5ed962ee") != null) return;
        throw new RuntimeException("stub");
    }
}
