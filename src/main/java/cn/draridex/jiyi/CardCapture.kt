/*
 * Posts a capture request for order id and stores the returned order, then re-checks it through
 * checkOrder and bumps refresh so observers reload. Any other failure is handed to
 * showPaymentError. busy is true only while the block runs.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Captures the card payment of the order once the card screen returns, then re-checks the order.
internal val CaptureId: (AccountRepository, String, MutableState<Boolean>, MutableState<JSONObject?>, Context, SharedPreferences, String, MutableState<String>, MutableLongState, MutableIntState, MutableState<String>, MutableState<JSONObject?>, MutableState<String>) -> suspend CoroutineScope.() -> Unit = { repository, id, busy, order, context, preferences, request, message, past, refresh, error, recovery, modalError ->
    {
        busy.value = true
        try {
            // Sends an empty JSON body. If the response lacks an "order" object, getJSONObject
            // throws, and that lands in the generic error branch below.
            val response = repository.call("/payments/orders/$id/capture", "POST", JSONObject())
            order.value = response.getJSONObject("order")
            checkOrder(repository, context, preferences, request, order, message, past)
            // Reached only if checkOrder returned without throwing, so a failed re-check never
            // triggers a refresh.
            refresh.intValue++
        } catch (caught: CancellationException) {
            throw caught
        } catch (caught: Exception) {
            showPaymentError(repository, context, message, recovery, modalError, caught)
        } finally {
            busy.value = false
        }
    }
}
