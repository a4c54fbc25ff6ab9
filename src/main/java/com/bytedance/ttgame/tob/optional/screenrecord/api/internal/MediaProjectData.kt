package com.bytedance.ttgame.tob.optional.screenrecord.api.internal

import android.content.Intent

/**
 * Activity result of a screen-capture consent request. The intent may be null.
 */
data class MediaProjectData(val requestCode: Int, val resultCode: Int, val intent: Intent?)
