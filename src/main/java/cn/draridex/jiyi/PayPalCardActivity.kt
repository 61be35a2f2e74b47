/*
 * Takes card details for an existing PayPal order and approves it, with a 3-D Secure challenge
 * when the card needs one. onCreate checks the stored order id, loads the order from the backend,
 * posts it again to get current payment data, and builds a CardClient from that data. approve then
 * sends the card, and handleReturn reads the outcome when the challenge's return link comes back
 * through onNewIntent. The observable busy, message, amount and sandbox fields drive the Compose
 * screen, while challenge and challengePaused follow a running challenge across pause, resume and
 * recreation. Every path ends in completed, which returns RESULT_OK with the order id, or in
 * failed, which re-enables the form and shows an error.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.paypal.android.cardpayments.Card
import com.paypal.android.cardpayments.CardApproveOrderCallback
import com.paypal.android.cardpayments.CardApproveOrderResult
import com.paypal.android.cardpayments.CardClient
import com.paypal.android.cardpayments.CardFinishApproveOrderResult
import com.paypal.android.cardpayments.CardPresentAuthChallengeResult
import com.paypal.android.cardpayments.CardRequest
import com.paypal.android.cardpayments.threedsecure.SCA
import com.paypal.android.corepayments.Address
import com.paypal.android.corepayments.CoreConfig
import com.paypal.android.corepayments.CoreEnvironment
import kotlinx.coroutines.launch
import org.json.JSONObject

class PayPalCardActivity : ComponentActivity() {
    private var localId = ""
    private var payment: JSONObject? = null
    internal var client: CardClient? = null
    /**
     * Starts true, so the form stays locked and back is ignored until a CardClient exists.
     */
    internal var busy by mutableStateOf(true)
        private set
    internal var message by mutableStateOf("")
        private set
    internal var amount by mutableStateOf("—")
        private set
    internal var sandbox by mutableStateOf(false)
        private set
    internal var challenge = false
    private var challengePaused = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and recent-apps previews while card data is on screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Saved state takes priority over the launch extra, so a recreated activity reloads the
        // same order.
        localId = savedInstanceState?.getString("order") ?: intent.getStringExtra("orderId").orEmpty()
        setContent {
            RecorderTheme {
                PayPalCardContent(
                    busy = busy,
                    message = message,
                    amount = amount,
                    sandbox = sandbox,
                    onBack = { if (!busy) finish() },
                    onClose = { finish() },
                    onApprove = ::approve,
                )
            }
        }
        // The UI is already set, so a malformed id shows the failure message without any network
        // call; the id must be exactly 32 lowercase hex characters.
        if (!Regex("[a-f0-9]{32}").matches(localId)) return failed()
        lifecycleScope.launch {
            try {
                val repository = AccountRepository(this@PayPalCardActivity)
                val order = repository.call("/payments/orders/$localId").getJSONObject("order")
                // error() throws an IllegalStateException, which the catch below turns into
                // failed().
                if (order.getString("method") != "paypal" || order.getString("currency") != "USD") error("Check failed.")
                if (order.getString("status") == "PAID") return@launch completed()
                // The order must also pass canLaunchPayment with its status, its expiresAt value
                // and the current time.
                if (!canLaunchPayment(order.getString("status"), order.getLong("expiresAt"), System.currentTimeMillis())) error("Check failed.")
                // The POST reuses the order's plan, period, requestId and amount, and its response
                // supplies both the order status and the payment block read below.
                val refreshed = repository.call(
                    "/payments/orders",
                    "POST",
                    JSONObject()
                        .put("plan", order.getString("plan"))
                        .put("period", order.getString("period"))
                        .put("method", "paypal")
                        .put("requestId", order.getString("requestId"))
                        .put("expectedAmount", order.getInt("amount")),
                )
                if (refreshed.getJSONObject("order").getString("status") == "PAID") return@launch completed()
                val data = refreshed.getJSONObject("payment")
                sandbox = data.getBoolean("sandbox")
                // Sandbox payment data is refused here, before any client is built.
                if (sandbox) error("Check failed.")
                if (data.optBoolean("approved")) return@launch completed()
                payment = data
                amount = membershipMoney(order.getInt("amount"), "USD")
                val config = CoreConfig(data.getString("clientId"), data.getString("merchantId"), if (sandbox) CoreEnvironment.SANDBOX else CoreEnvironment.LIVE)
                client = CardClient(this@PayPalCardActivity, config)
                // Resume a 3-D Secure challenge that was running before the activity was recreated
                savedInstanceState?.getString("sdkState")?.let {
                    client!!.restore(it)
                    challenge = true
                }
                busy = false
                // Handles the case where the launch intent is itself the return link.
                handleReturn(intent)
            } catch (e: Exception) {
                failed()
            }
        }
    }

    /**
     * Validates the entered card, then asks the SDK to approve the PayPal order stored in payment.
     * It returns silently if the client or payment data is not ready yet.
     */
    internal fun approve(input: EnteredCard) {
        val expiry = cardExpiry(input.expiry)
        if (expiry == null || !validCardInput(input.number, input.expiry, input.cvv, input.country)) {
            message = getString(R.string.paypal_card_invalid)
            return
        }
        val current = client ?: return
        val order = payment ?: return
        // A blank cardholder name is passed as null.
        val card = Card(input.number, expiry.first, expiry.second, input.cvv, input.name.ifBlank { null }, Address(input.country))
        busy = true
        message = ""
        current.approveOrder(
            CardRequest(order.getString("orderId"), card, "$packageName.paypal://return", SCA.SCA_WHEN_REQUIRED),
            object : CardApproveOrderCallback {
                override fun onCardApproveOrderResult(result: CardApproveOrderResult) {
                    // The card number and CVV are cleared on the Card object as soon as any result
                    // arrives.
                    card.number = ""
                    card.securityCode = ""
                    when (result) {
                        is CardApproveOrderResult.Success -> if (result.orderId == order.getString("orderId")) completed() else failed()
                        is CardApproveOrderResult.AuthorizationRequired -> {
                            challenge = true
                            val presented = current.presentAuthChallenge(this@PayPalCardActivity, result.authChallenge)
                            // In effect, this fails only on a Failure result.
                            if (presented !is CardPresentAuthChallengeResult.Success && presented is CardPresentAuthChallengeResult.Failure) failed()
                        }
                        is CardApproveOrderResult.Failure -> failed()
                    }
                }
            },
        )
    }

    private fun handleReturn(value: Intent) {
        // Ignores any intent that is not this app's return link.
        if (value.data?.scheme != "$packageName.paypal" || value.data?.host != "return") return
        // A null client falls through to the else branch and does nothing.
        when (val result = client?.finishApproveOrder(value)) {
            is CardFinishApproveOrderResult.Success -> if (result.orderId == payment?.optString("orderId")) completed() else failed()
            is CardFinishApproveOrderResult.Failure -> failed()
            CardFinishApproveOrderResult.Canceled -> {
                busy = false
                challenge = false
                message = getString(R.string.checkout_cancelled)
            }
            else -> Unit
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent lets onResume see the return link's data.
        setIntent(intent)
        handleReturn(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("order", localId)
        // The SDK state is saved only while a challenge is running, so onCreate can restore it.
        if (challenge) client?.let { outState.putString("sdkState", it.instanceState) }
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Records that the screen went into the background during a challenge.
        if (challenge) challengePaused = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Back from the challenge without a return link: treat it as cancelled
        if (challenge && challengePaused && intent.data == null) {
            challenge = false
            challengePaused = false
            busy = false
            message = getString(R.string.checkout_cancelled)
        }
    }

    /**
     * Unlocks the form so the user can try again.
     */
    internal fun failed() {
        busy = false
        challenge = false
        message = getString(R.string.checkout_failed)
    }

    /**
     * Returns the local order id to the caller and closes the screen.
     */
    internal fun completed() {
        challenge = false
        setResult(Activity.RESULT_OK, Intent().putExtra("orderId", localId))
        finish()
    }
}
