/*
 * Persists acceptance of the live-caption quota notice as a Boolean in a private preferences file
 * named per scope; a missing value reads as false.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences

object LiveCaptionQuotaNotice {
    fun accepted(context: Context) =
        preferences(context).getBoolean(ACCEPTED, false)

    fun accept(context: Context) {
        // apply writes to disk in the background, but accepted reads the new value at once.
        preferences(context).edit().putBoolean(ACCEPTED, true).apply()
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(AccountSession.scopedName(context, "live-captions"), Context.MODE_PRIVATE)

    private const val ACCEPTED = "quota-notice-accepted"
}
