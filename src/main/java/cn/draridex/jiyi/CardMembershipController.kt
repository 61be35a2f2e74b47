/*
 * Tracks the membership status of the currently connected recording card and publishes it as a
 * StateFlow of CardMembershipUi. check() reads the card serial, validates it with
 * recordingCardBusinessSn, asks fetch for the status and publishes the result. A generation
 * counter plus an identity comparison in isCurrent discard results from checks that a newer check
 * or an identity change has superseded. reconcile() resets the state whenever the identity
 * supplier no longer matches the identity the state holds.
 */
package cn.draridex.jiyi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.text.Charsets

class CardMembershipController(
    private val identity: () -> CardMembershipIdentity?,
    private val readSerial: suspend () -> ByteArray,
    private val fetch: suspend (String, CardMembershipIdentity) -> CardMembershipStatus,
) {
    // Bumped whenever a new check starts or the identity changes, so stale results are dropped.
    private var generation = 0L
    private val mutable = MutableStateFlow(CardMembershipUi())
    val state: StateFlow<CardMembershipUi> = mutable.asStateFlow()

    /**
     * Resets to an empty state for the new identity, which may be null. It also bumps generation
     * so any in-flight check treats its result as stale.
     */
    fun reconcile() {
        if (mutable.value.identity != identity()) {
            generation += 1
            mutable.value = CardMembershipUi(identity = identity())
        }
    }

    fun dismissFailure() {
        mutable.value = mutable.value.copy(failure = "")
    }

    suspend fun check() {
        val current = identity() ?: return reconcile().let {}
        // A running check for the same identity is left alone; a different identity starts a new
        // check.
        if (mutable.value.busy && mutable.value.identity == current) return
        generation += 1
        val token = generation
        mutable.value = CardMembershipUi(
            identity = current,
            busy = true,
            revision = mutable.value.revision,
        )
        try {
            val serial = recordingCardBusinessSn(readSerial())
                ?: throw CardMembershipFailure("SN_INVALID")
            if (!isCurrent(token, current)) return reconcile()
            mutable.value = mutable.value.copy(serial = serial)
            val result = fetch(serial, current)
            if (!isCurrent(token, current)) return reconcile()
            // The server must echo the same serial, ignoring case, and that echo must also pass
            // the serial check; otherwise the result counts as a server error.
            if (!result.sn.equals(serial, true) ||
                recordingCardBusinessSn(result.sn.toByteArray(Charsets.US_ASCII)) == null
            ) throw CardMembershipFailure("SERVER_ERROR")
            mutable.value = CardMembershipUi(
                identity = current,
                serial = result.sn,
                result = result,
                revision = mutable.value.revision + 1,
            )
        } catch (e: CancellationException) {
            // Cancellation clears the busy state only if this check is still current, then
            // propagates.
            if (isCurrent(token, current)) mutable.value = CardMembershipUi(identity = current)
            throw e
        } catch (e: Exception) {
            if (isCurrent(token, current)) {
                val failure = e as? CardMembershipFailure
                // Errors that are not CardMembershipFailure are reported as SERVER_ERROR.
                mutable.value = CardMembershipUi(
                    identity = current,
                    failure = failure?.reason ?: "SERVER_ERROR",
                )
            } else reconcile()
        }
    }

    // True while no newer check has started and the identity is still the same.
    private fun isCurrent(token: Long, target: CardMembershipIdentity) =
        token == generation && identity() == target
}
