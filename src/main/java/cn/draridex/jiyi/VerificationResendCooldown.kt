/*
 * Tracks resend deadlines for verification codes per contact in private SharedPreferences, keyed
 * by a hash of the normalized contact. retryAt returns the pending deadline in epoch milliseconds,
 * or 0 if none is pending. start stores a new deadline that never shortens an existing one.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences
import java.net.IDN
import java.security.MessageDigest

class VerificationResendCooldown(
    context: Context,
    private val now: () -> Long = System::currentTimeMillis
) {
    private val preferences: SharedPreferences = context.getSharedPreferences("verification-resend-v1", Context.MODE_PRIVATE)

    // Normalizes the contact and stores only a SHA-256 hash of channel and contact
    private fun key(contact: String, email: Boolean): String {
        // Emails are lowercased and their domain is converted to ASCII by IDN, keeping the raw
        // host if conversion fails; phone numbers only lose a leading +86.
        val value = contact.trim().let {
            if (email) {
                val lower = it.lowercase()
                val host = lower.substringAfterLast('@')
                val domain = runCatching { IDN.toASCII(host) }.getOrDefault(host)
                lower.substringBeforeLast('@') + "@" + domain
            } else it.removePrefix("+86")
        }
        return MessageDigest.getInstance("SHA-256")
            .digest("${if (email) "email" else "sms"}:$value".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun retryAt(contact: String, email: Boolean): Long {
        if (!validContact(contact, email)) return 0L
        val value = preferences.getLong(key(contact, email), 0L)
        // An expired deadline reads as 0, the same as no stored value.
        return if (value > now()) value else 0L
    }

    fun start(contact: String, email: Boolean, seconds: Int = 60): Long {
        // Seconds are clamped to 1..86400; with 60 and nothing pending, the deadline is now plus
        // 60000.
        val value = maxOf(retryAt(contact, email), now() + seconds.coerceIn(1, 86_400) * 1000L)
        // The write is synchronous, and a failed commit throws IllegalStateException.
        check(preferences.edit().putLong(key(contact, email), value).commit())
        return value
    }
}
