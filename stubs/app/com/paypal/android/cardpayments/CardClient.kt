/*
 * Stand-in for PayPal's cardpayments module (PayPal Mobile SDK v3), which is not served here.
 * Only what PayPalCardActivity calls. Written for this build, not taken from PayPal's code.
 *
 * There is no PayPal service to reach, so the client approves nothing: every approval ends in
 * Failure, no 3-D Secure challenge can be shown, and a return link finds no approval to finish.
 * An order is therefore never paid through this client.
 */
package com.paypal.android.cardpayments

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import com.paypal.android.cardpayments.threedsecure.SCA
import com.paypal.android.corepayments.Address
import com.paypal.android.corepayments.CoreConfig
import com.paypal.android.corepayments.PayPalSDKError
import org.json.JSONObject

/** The card to charge; number and securityCode can be blanked once they are no longer needed. */
class Card(
    var number: String,
    val expirationMonth: String,
    val expirationYear: String,
    var securityCode: String,
    val cardholderName: String?,
    val billingAddress: Address,
)

/** Approval of one PayPal order with a card; the payer returns through returnUrl after 3-D Secure. */
class CardRequest(val orderId: String, val card: Card, val returnUrl: String, val sca: SCA)

/** A 3-D Secure challenge the payer has to complete. */
class CardAuthChallenge

fun interface CardApproveOrderCallback {
    fun onCardApproveOrderResult(result: CardApproveOrderResult)
}

sealed class CardApproveOrderResult {
    class Success(val orderId: String) : CardApproveOrderResult()
    class AuthorizationRequired(val authChallenge: CardAuthChallenge) : CardApproveOrderResult()
    class Failure(val error: PayPalSDKError) : CardApproveOrderResult()
}

sealed class CardPresentAuthChallengeResult {
    object Success : CardPresentAuthChallengeResult()
    class Failure(val error: PayPalSDKError) : CardPresentAuthChallengeResult()
}

sealed class CardFinishApproveOrderResult {
    class Success(val orderId: String) : CardFinishApproveOrderResult()
    class Failure(val error: PayPalSDKError) : CardFinishApproveOrderResult()
    object Canceled : CardFinishApproveOrderResult()
}

class CardClient(context: Context, private val config: CoreConfig) {
    /** The order whose approval is under way, kept across activity recreation. */
    private var approvingOrderId: String? = null

    /** Saved by the activity while a challenge runs and handed back through restore. */
    val instanceState: String
        get() = JSONObject().put("orderId", approvingOrderId ?: JSONObject.NULL).toString()

    fun restore(state: String) {
        approvingOrderId = JSONObject(state).optString("orderId").takeIf { it.isNotEmpty() && it != "null" }
    }

    fun approveOrder(request: CardRequest, callback: CardApproveOrderCallback) {
        approvingOrderId = null
        callback.onCardApproveOrderResult(
            CardApproveOrderResult.Failure(
                PayPalSDKError("PayPal card payments (${config.environment}) are not available for order ${request.orderId}")
            )
        )
    }

    fun presentAuthChallenge(activity: ComponentActivity, authChallenge: CardAuthChallenge): CardPresentAuthChallengeResult =
        CardPresentAuthChallengeResult.Failure(PayPalSDKError("No 3-D Secure challenge can be shown"))

    fun finishApproveOrder(intent: Intent): CardFinishApproveOrderResult {
        val orderId = approvingOrderId
        approvingOrderId = null
        return CardFinishApproveOrderResult.Failure(
            PayPalSDKError(if (orderId == null) "No card approval is under way" else "The approval of order $orderId was not completed")
        )
    }
}
