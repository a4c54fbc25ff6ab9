package jaldalix.optional.screenrecord

import android.content.Intent

/**
 * Raw activity result for a projection grant. The intent may be null. MediaProjectionFragment
 * reports it where the host's PermissionFragment, and with it MediaProjectData, is missing.
 */
data class FallbackMediaProjectData(val requestCode: Int, val resultCode: Int, val intent: Intent?) {
    override fun toString(): String =
        "MediaProjectData(requestCode=$requestCode, resultCode=$resultCode, intent=$intent)"
}
