/*
 * Turns screen state and services into a suspend block that forwards every argument unchanged to
 * pay. Nothing runs until the returned block is launched in a CoroutineScope. The state holders
 * are the caller's own objects, so anything pay writes into them is what the caller's UI observes.
 * A function-typed value takes no named arguments, so callers of submitPayment pass all 24 values
 * by position. Their order must stay in step with the parameter list.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Builds the coroutine body that starts the payment for the selected plan and period.
internal val submitPayment: (SharedPreferences, String, AccountRepository, String, String, ManagedActivityResultLauncher<Intent, ActivityResult>, Context, MutableState<Boolean>, MutableState<String>, MutableState<JSONObject?>, MutableState<String>, MutableState<JSONObject?>, MutableState<String>, MutableLongState, MutableIntState, String, MutableState<Boolean>, MutableState<Boolean>, MutableState<JSONObject?>, MutableState<Boolean>, MutableState<Boolean>, MutableState<String>, MutableState<JSONObject?>, MutableState<String>) -> suspend CoroutineScope.() -> Unit =
    { preferences, request, repository, planId, period, cardLauncher, context, busy, message, order, orderId, quote, paymentMethod, past, refresh, targetOrderId, catalogLoading, catalogFailed, catalog, quoteInitialized, quoteFailed, error, recovery, modalError ->
        {
            // Holds the state object itself, not its current string, so the selection is not
            // frozen at this point.
            val method = paymentMethod
            // Named arguments keep the mapping explicit. Many parameters share the types
            // MutableState<String> or MutableState<JSONObject?>, so a positional mix-up would
            // still compile.
            pay(
                preferences = preferences,
                request = request,
                repository = repository,
                planId = planId,
                period = period,
                cardLauncher = cardLauncher,
                context = context,
                busy = busy,
                message = message,
                order = order,
                orderId = orderId,
                quote = quote,
                paymentMethod = method,
                past = past,
                refresh = refresh,
                targetOrderId = targetOrderId,
                catalogLoading = catalogLoading,
                catalogFailed = catalogFailed,
                catalog = catalog,
                quoteInitialized = quoteInitialized,
                quoteFailed = quoteFailed,
                error = error,
                recovery = recovery,
                modalError = modalError,
            )
        }
    }
