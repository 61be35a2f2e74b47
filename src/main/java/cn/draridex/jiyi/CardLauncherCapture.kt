/*
 * Captures a payment order by its id and then runs the order check, showing progress and errors
 * through shared Compose state. The class is a suspend lambda, so a caller can launch it in a
 * coroutine scope. The busy flag is raised for the whole call and always cleared at the end. On
 * success, the server's order goes into the order state, the check runs with that same state, and
 * the refresh counter is bumped. Any failure other than cancellation is passed to the payment
 * error handler, along with the conflict states.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * Every MutableState here is owned by the caller; this class only reads and writes it, so several
 * actions can share one busy flag or order state.
 */
internal class CardLauncherCapture(
    private val repository: AccountRepository,
    private val id: String,
    private val busy: MutableState<Boolean>,
    private val order: MutableState<JSONObject?>,
    private val context: Context,
    private val preferences: SharedPreferences,
    private val requestKey: String,
    private val message: MutableState<String>,
    private val membershipExpiry: MutableLongState,
    private val refresh: MutableIntState,
    private val conflictOrder: MutableState<JSONObject?>,
    private val conflictError: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
                                                                                                busy.value = true
                                                                                                try {
                                                                                                    // Sends a POST with an empty JSON body to the
                                                                                                    // capture path for this order id.
                                                                                                    val result = repository.call(
                                                                                                        "/payments/orders/$id/capture",
                                                                                                        "POST",
                                                                                                        JSONObject()
                                                                                                    )
                                                                                                    // getJSONObject throws a JSONException when the
                                                                                                    // result has no object under "order", which lands in
                                                                                                    // the general catch below. In that case order keeps
                                                                                                    // its old value and checkOrder is skipped.
                                                                                                    order.value = result.getJSONObject("order")
                                                                                                    // Runs after order is set, so it is given the state
                                                                                                    // that already holds the captured order.
                                                                                                    checkOrder(
                                                                                                        repository,
                                                                                                        context,
                                                                                                        preferences,
                                                                                                        requestKey,
                                                                                                        order,
                                                                                                        message,
                                                                                                        membershipExpiry
                                                                                                    )
                                                                                                    // Reached only when the capture and the check both
                                                                                                    // finish without throwing. Each success raises the
                                                                                                    // counter by one, for example from 3 to 4.
                                                                                                    refresh.intValue = refresh.intValue + 1
                                                                                                } catch (exception: CancellationException) {
                                                                                                    // Rethrown so that coroutine cancellation propagates
                                                                                                    // and is not reported to the user as a payment
                                                                                                    // failure.
                                                                                                    throw exception
                                                                                                } catch (exception: Exception) {
                                                                                                    showPaymentError(repository, context, message, conflictOrder, conflictError, exception)
                                                                                                } finally {
                                                                                                    // Runs on success, on failure and on cancellation,
                                                                                                    // so busy never stays true after the call ends.
                                                                                                    busy.value = false
                                                                                                }
    }
}
