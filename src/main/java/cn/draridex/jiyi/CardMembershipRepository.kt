/*
 * Fetches a recording card's membership status from the account backend. It uses the stored
 * account session and refuses to call when that session no longer matches the expected identity.
 */
package cn.draridex.jiyi

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class CardMembershipRepository(private val context: Context) {
    suspend fun status(
        serial: String,
        expected: CardMembershipIdentity,
    ): CardMembershipStatus {
        val session = AccountSession.read(context) ?: throw CardMembershipFailure("SESSION_EXPIRED")
        val token = session.optString("token")
        val user = session.optJSONObject("user")
        // A different user id or token fingerprint throws CancellationException rather than a
        // failure. The controller then clears its state without a reason and rethrows.
        if (user?.optString("id") != expected.owner ||
            cardMembershipSessionFingerprint(token) != expected.session
        ) throw CancellationException("Account changed")
        return try {
            val repository = AccountRepository(context)
            parseCardMembershipStatus(
                repository.call("/recording-cards/status?sn=${URLEncoder.encode(serial, "UTF-8")}", token = token),
            )
        } catch (error: AccountException) {
            throw CardMembershipFailure(error.reason)
        }
    }
}
