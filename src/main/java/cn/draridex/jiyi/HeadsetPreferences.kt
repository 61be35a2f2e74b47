/*
 * Keeps one persisted boolean in app-private shared preferences; consumePhone returns it and
 * resets it to false, so a set value applies once.
 */
package cn.draridex.jiyi

import android.content.Context

object HeadsetPreferences {
    private const val PREFS_NAME = "recording-headset"
    fun phoneNext(context: Context): Boolean = context.getSharedPreferences(PREFS_NAME, 0).getBoolean("phone-next", false)
    fun setPhoneNext(context: Context, value: Boolean) = context.getSharedPreferences(PREFS_NAME, 0).edit().putBoolean("phone-next", value).apply()
    fun consumePhone(context: Context): Boolean = phoneNext(context).also { setPhoneNext(context, false) }
}
