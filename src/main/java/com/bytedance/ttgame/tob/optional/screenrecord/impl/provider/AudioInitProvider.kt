/*
 * Content provider that does its real work when it is created: onCreate reads config.json from the
 * screen-record plugin's assets and, when its record.forceInit flag is true, initialises AudioHook
 * with the plugin context and then enables the hook. The delete, getType, insert, query and update
 * methods serve no data and return 0 or null. Every method first passes its arguments to
 * PatchProxy.proxy with the shared changeQuickRedirect field. When that call returns a result, the
 * method returns it in place of running its own body.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.provider

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log

import com.bytedance.ttgame.audio.AudioHook
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.volcengine.zeus.provider.PluginContentProvider
import com.volcengine.zeus.transform.ZeusTransformUtils

import kotlin.io.readText
import kotlin.text.Charsets

import org.json.JSONObject

class AudioInitProvider : PluginContentProvider() {

    companion object {

        /**
         * Passed to every PatchProxy.proxy call in this class, together with that method's
         * arguments and its own key string.
         */
        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null

    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        val patch = PatchProxy.proxy(
            arrayOf(
                uri, selection, selectionArgs
            ), this, changeQuickRedirect, false, "c41b09bf725398ad1037dbece43d9fd8"
        )
        if (patch != null) {
            // A non-null proxy result replaces the whole body, and its result must really be an
            // Int, or this cast throws ClassCastException.
            return patch.result as Int
        }
        return 0
    }

    override fun getType(uri: Uri): String? {
        val patch = PatchProxy.proxy(
            arrayOf(uri), this, changeQuickRedirect, false, "e40c42e8b3c2ccd2a69ac5a49b25593f"
        )
        if (patch != null) {
            // A null result from a patch is allowed here because the cast is to the nullable
            // String?.
            return patch.result as String?
        }
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val patch = PatchProxy.proxy(
            arrayOf(
                uri, values
            ), this, changeQuickRedirect, false, "59b68f341d780c15eba31f6ff120275e"
        )
        if (patch != null) {
            return patch.result as Uri?
        }
        return null
    }

    /**
     * Every path below returns true, including a null context, a missing asset and unreadable
     * JSON, so none of them stops the provider from starting.
     */
    override fun onCreate(): Boolean {
        val patch = PatchProxy.proxy(
            arrayOf(), this, changeQuickRedirect, false, "feef0f42c2f47d9c9f2588bf3ede0350"
        )
        if (patch != null) {
            return patch.result as Boolean
        }
        // The plugin context gives access to the plugin's own assets
        val pluginContext = ZeusTransformUtils.wrapperContext(context, "jaldalix.plugin.screenrecord") as Context?
        val json = pluginContext?.assets?.open("config.json")?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            ?: return true
        try {
            // The config text is parsed here rather than on the read above, so that JSON errors
            // land in the catch below.
            val obj = JSONObject(json)
            // optBoolean gives false for a missing key or a value it cannot treat as a boolean, so
            // the hook is set up only when the config holds an explicit true.
            if (obj.optBoolean("record.forceInit", false)) {
                // Both AudioHook calls run inside this message template, init before enableHook
                // (which refuses until init has set the hook up), so dropping the log call also
                // drops the hook setup.
                Log.e(
                    "Record.Provider",
                    "init: ${AudioHook.init(ZeusTransformUtils.wrapperContext(context, "jaldalix.plugin.screenrecord") as Context?)}, " +
                            "enableHook: ${AudioHook.enableHook(1001, true)}"
                )
            }
        } catch (e: Throwable) {
            // A malformed config is ignored
        }
        return true
    }

    /**
     * Always answers with no cursor unless a patch supplies one, so queries against this provider
     * find nothing.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val patch = PatchProxy.proxy(
            arrayOf(
                uri, projection, selection, selectionArgs, sortOrder
            ), this, changeQuickRedirect, false, "5ce2fd07db876ee52a80893cea64af27"
        )
        if (patch != null) {
            return patch.result as Cursor?
        }
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        val patch = PatchProxy.proxy(
            arrayOf(
                uri, values, selection, selectionArgs
            ), this, changeQuickRedirect, false, "7318b11550c245e8ff9ae156fbd1b491"
        )
        // Reports zero updated rows on the normal path, since the provider keeps no data to
        // change.
        if (patch != null) {
            return patch.result as Int
        }
        return 0
    }

}
