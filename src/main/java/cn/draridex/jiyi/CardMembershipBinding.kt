/*
 * Derives a card-membership identity from the connected card state and the stored account session,
 * and feeds changes into the controller's reconcile. The account pair is cached and only re-read
 * when the encrypted session preference string differs from the last one seen. Both the
 * preferences listener and the card state flow lead to reconcile. Calling close unregisters the
 * listener and cancels the observer.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class CardMembershipBinding(
  private val context: Context,
  scope: CoroutineScope,
  card: StateFlow<CardUiState>,
  private val connectionEpoch: () -> Long,
  readSerial: suspend () -> ByteArray,
) : AutoCloseable {
  private val scope = scope
  private val card = card
  private val preferences = context.getSharedPreferences("account-session", Context.MODE_PRIVATE)
  private val repository = CardMembershipRepository(context)
  /**
   * Last seen encrypted string, compared by refreshAccount to decide whether account must be
   * re-read.
   */
  @Volatile private var encryptedSession: String? = preferences.getString("encrypted", null)
  @Volatile private var account: Pair<String, String>? = readAccount()
  val controller: CardMembershipController =
    CardMembershipController(
      identity = ::identity,
      readSerial = readSerial,
      fetch = repository::status,
    )

  private val preferencesListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
    refreshAccount()
    controller.reconcile()
  }

  init {
    preferences.registerOnSharedPreferenceChangeListener(preferencesListener)
    refreshAccount()
  }

  // Reconciles membership whenever the identity derived from the card state changes.
  private val membershipObserver: Job =
    scope.launch {
      card
        .map { identity() }
        .distinctUntilChanged()
        .collect { controller.reconcile() }
    }

  fun signedIn(): Boolean {
    refreshAccount()
    return account != null
  }

  fun identity(): CardMembershipIdentity? {
    refreshAccount()
    val state = card.value
    val device = state.device ?: return null
    // No identity exists while disconnected or still connecting, so membership is not reconciled
    // against a half-established link.
    if (!state.connected || state.connecting) return null
    val currentAccount = account ?: return null
    return CardMembershipIdentity(
      owner = currentAccount.first,
      session = currentAccount.second,
      address = device.address,
      connection = connectionEpoch(),
      observedSerial = state.sn,
    )
  }

  fun check() {
    // Launches only when canCheckCardMembership accepts the current card state; otherwise the call
    // does nothing.
    if (canCheckCardMembership(card.value)) scope.launch { controller.check() }
  }

  override fun close() {
    preferences.unregisterOnSharedPreferenceChangeListener(preferencesListener)
    membershipObserver.cancel()
  }

  // Pairs the signed-in user id with a fingerprint of the session token.
  private fun readAccount(): Pair<String, String>? {
    val session = AccountSession.read(context) ?: return null
    val userId = session.optJSONObject("user")?.optString("id").orEmpty()
    // A missing or blank user id counts as signed out, giving null even when a token is present.
    if (userId.isBlank()) return null
    return userId to cardMembershipSessionFingerprint(session.optString("token"))
  }

  private fun refreshAccount() {
    val encrypted = preferences.getString("encrypted", null)
    // When another writer changes "encrypted", the next signedIn() or identity() call sees a
    // different string and re-reads the account, while an unchanged string skips
    // AccountSession.read.
    if (encrypted != encryptedSession) {
      account = readAccount()
      encryptedSession = encrypted
    }
  }
}
