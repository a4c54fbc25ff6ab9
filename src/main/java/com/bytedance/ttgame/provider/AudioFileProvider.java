/*
 * Exists only to start audio hooking when the provider is created. onCreate gets the provider's
 * Context and its application Context through ZeusTransformUtils wrapping and checks them, then
 * passes the application Context to AudioHook.init and logs whether it returned 0. The query,
 * type, insert, delete and update operations return null or 0 and do nothing.
 */
package com.bytedance.ttgame.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bytedance.ttgame.audio.AudioHook;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.provider.PluginContentProvider;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.AudioLogger;

/** 在 onCreate 时用 Application Context 初始化音频 Hook */
public class AudioFileProvider extends PluginContentProvider {
  /**
   * When PatchProxy.proxy returns a non-null result for this field, onCreate and initAudio return
   * early, so AudioHook.init is not reached.
   */
  public static ChangeQuickRedirect changeQuickRedirect;

  /**
   * Returns true whether or not a Context was available and whether or not init succeeded, so
   * provider creation never reports failure.
   */
  @Override
  public boolean onCreate() {
    PatchProxyResult proxyResult =
        PatchProxy.proxy(
            new Object[0], this, changeQuickRedirect, false, "35b9a1ded66266d1935a9b8f0de312c7");
    if (proxyResult != null) {
      return (Boolean) proxyResult.result;
    }

    Context context =
        (Context)
            ZeusTransformUtils.preCheckCast(
                ZeusTransformUtils.wrapperContext(getContext(), "jaldalix.plugin.screenrecord"),
                Context.class,
                "jaldalix.plugin.screenrecord");
    Context applicationContext = null;
    if (context != null
        && (applicationContext =
                (Context)
                    ZeusTransformUtils.preCheckCast(
                        ZeusTransformUtils.wrapperContext(
                            context.getApplicationContext(), "jaldalix.plugin.screenrecord"),
                        Context.class,
                        "jaldalix.plugin.screenrecord"))
            != null) {
      initAudio(
          (Context)
              ZeusTransformUtils.preCheckCast(
                  ZeusTransformUtils.wrapperContext(
                      ((Context)
                              ZeusTransformUtils.preCheckCast(
                                  ZeusTransformUtils.wrapperContext(
                                      getContext(), "jaldalix.plugin.screenrecord"),
                                  Context.class,
                                  "jaldalix.plugin.screenrecord"))
                          .getApplicationContext(),
                      "jaldalix.plugin.screenrecord"),
                  Context.class,
                  "jaldalix.plugin.screenrecord"));
    } else {
      // A null Context is only logged, and in that case audio hooking is never initialised.
      AudioLogger.errorMsg("AudioFileProvider get null Context:" + context);
    }

    return true;
  }

  private void initAudio(Context context) {
    if (PatchProxy.proxy(
            new Object[] {context},
            this,
            changeQuickRedirect,
            false,
            "1219b9db5063ac6f1ae77b4f596a238d")
        != null) {
      return;
    }
    context =
        (Context)
            ZeusTransformUtils.wrapperContextForParams(
                context, Context.class, "jaldalix.plugin.screenrecord");
    AudioLogger.debugMsg("AudioFileProvider");
    // A return of 0 counts as success. The outcome is only logged and not propagated.
    boolean result = AudioHook.init(context) == 0;
    AudioLogger.debugMsg("AudioFileProvider: init result=" + result);
  }

  /**
   * Every data operation is a no-op, with null for queries, type and insert and 0 rows for delete
   * and update.
   */
  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(
      Uri uri,
      ContentValues values,
      String selection,
      String[] selectionArgs) {
    return 0;
  }
}
