package com.bytedance.ttgame.tob.optional.screenrecord.api.internal

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.volcengine.zeus.transform.ZeusTransformUtils

/**
 * Headless fragment that asks the user for screen-capture consent and hands back the result.
 */
class PermissionFragment : Fragment() {
    /**
     * One request at a time: a second call replaces the callback of the first.
     */
    private var callback: RecordCallback<MediaProjectData>? = null

    fun requestMediaProjection(intent: Intent, callback: RecordCallback<MediaProjectData>) {
        this.callback = callback
        ZeusTransformUtils.startActivityForResult(
            this,
            intent,
            CODE_MEDIA_PROJECTION,
            "jaldalix.plugin.screenrecord"
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != CODE_MEDIA_PROJECTION) {
            return
        }
        // Anything but RESULT_OK, a cancel included, is a refusal.
        if (resultCode == Activity.RESULT_OK) {
            callback?.onResult(MediaProjectData(requestCode, resultCode, data), null)
        } else {
            callback?.onResult(
                null,
                RecordException(RecordException.userRejectMediaProjection, "can't use MediaProjection")
            )
        }
    }

    companion object {
        private const val CODE_MEDIA_PROJECTION = 1002
    }
}
