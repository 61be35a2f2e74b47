/*
 * Fetches a recording card's membership status from the account backend. It uses the stored
 * account session and refuses to call when that session no longer matches the expected identity.
 */
package cn.draridex.jiyi

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONObject
import java.security.MessageDigest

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
                repository.call("/recording-cards/status?sn=${URLEncoder.encode(serial, "UTF-8")}", expectedToken = token),
            )
        } catch (error: AccountException) {
            throw CardMembershipFailure(error.reason)
        }
    }
}

/*
 * Turns a server JSON reply into a CardMembershipStatus and throws
 * CardMembershipFailure("SERVER_ERROR") when a state or policy value is out of range. If the
 * activation, gift or availability object is missing, org.json throws its own exception instead. A
 * SHA-256 digest gives a token fingerprint, and a gate on CardUiState decides when a check may
 * start.
 */
/**
 * Each byte is formatted as two lowercase hex digits, so the result is always 64 characters; for
 * example, 0x0a gives "0a".
 */
internal fun cardMembershipSessionFingerprint(token: String): String = MessageDigest
    .getInstance("SHA-256")
    .digest(token.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }

internal fun parseCardMembershipStatus(json: JSONObject): CardMembershipStatus {
    val activation = json.getJSONObject("activation")
    val gift = json.getJSONObject("gift")
    val availability = json.getJSONObject("availability")
    val activationState = activation.getString("state")
    val giftState = gift.getString("state")
    if (
        activationState !in setOf("unverified", "active", "unavailable") ||
        giftState !in setOf("unclaimed", "claimed", "conflict", "unavailable")
    ) {
        throw CardMembershipFailure("SERVER_ERROR")
    }
    // A missing policy yields null, but a present one that fails any check rejects the whole reply
    // instead of being dropped.
    val policy = json.optJSONObject("policy")?.let {
        CardMembershipPolicy(
            model = it.getString("model"),
            plan = it.getString("plan"),
            days = it.getInt("days"),
            version = it.getInt("version")
        ).takeIf { value ->
            value.model.isNotBlank() &&
                value.plan in setOf("plus", "pro") &&
                value.days in 1..3660 &&
                value.version >= 1
        } ?: throw CardMembershipFailure("SERVER_ERROR")
    }
    return CardMembershipStatus(
        sn = json.getString("sn"),
        model = json.optionalString("model"),
        policy = policy,
        activation = activationState,
        gift = giftState,
        activatedAt = activation.timestamp("activatedAt"),
        claimedAt = gift.timestamp("claimedAt"),
        expiresAt = gift.timestamp("expiresAt"),
        activationAvailable = availability.getBoolean("activation"),
        giftAvailable = availability.getBoolean("gift")
    )
}

/**
 * A missing key, a JSON null and a blank string all give null.
 */
private fun JSONObject.optionalString(name: String): String? {
    if (isNull(name)) return null
    return getString(name).takeIf { it.isNotBlank() }
}

/**
 * Zero or negative values count as absent.
 */
private fun JSONObject.timestamp(name: String): Long? {
    if (isNull(name)) return null
    return getLong(name).takeIf { it > 0 }
}

internal fun canCheckCardMembership(state: CardUiState): Boolean {
    return state.canCommand &&
            state.transfer == null &&
            !state.capturing &&
            !state.needsRebind &&
            !state.unbindPending &&
            !state.sync.hasWork
}
