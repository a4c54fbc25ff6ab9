/*
 * Lets callers obtain the current Activity, or null when none exists.
 */
package jaldalix.optional.screenrecord

import android.app.Activity

interface ActivityProvider {
    fun getActivity(): Activity?
}
