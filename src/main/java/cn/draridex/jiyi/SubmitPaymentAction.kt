/*
 * Bundles everything needed to start a payment into one suspend lambda. A caller can launch it
 * without repeating the long argument list. The class keeps no state of its own: invoke passes
 * every constructor value unchanged to pay, in the declared order.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import android.content.Intent

import org.json.JSONObject

/**
 * Most parameters are caller-owned states that pay may read or write. The plain values, such as
 * method, planId, period, viewedOrderId and initialQuote, stay fixed for the life of this
 * instance.
 */
internal class SubmitPaymentAction(
    private val method: String,
    private val preferences: SharedPreferences,
    private val requestKey: String,
    private val repository: AccountRepository,
    private val planId: String,
    private val period: String,
    private val cardLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val catalog: MutableState<JSONObject?>,
    private val order: MutableState<JSONObject?>,
    private val requestId: MutableState<String?>,
    private val quote: MutableState<JSONObject?>,
    private val membershipExpiry: MutableLongState,
    private val refresh: MutableIntState,
    private val viewedOrderId: String?,
    private val initialQuote: JSONObject?,
    private val loading: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
    private val initialized: MutableState<Boolean>,
    private val quoteFailed: MutableState<Boolean>,
    private val conflictOrder: MutableState<JSONObject?>,
    private val conflictError: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // If a parameter is added or reordered in pay, this argument list must change too, because
        // the order here follows the constructor exactly.
        pay(
            method,
            preferences,
            requestKey,
            repository,
            planId,
            period,
            cardLauncher,
            context,
            busy,
            message,
            catalog,
            order,
            requestId,
            quote,
            membershipExpiry,
            refresh,
            viewedOrderId,
            initialQuote,
            loading,
            loadFailed,
            initialized,
            quoteFailed,
            conflictOrder,
            conflictError
        )
    }
}
