/*
 * Drives a membership purchase against the StubServer and checks the card form's input rules as
 * plain function calls. The checkout test taps through Settings with the private tap helper. It
 * catches the card screen's intent on the main activity's shadow instead of letting it start,
 * launches that intent in a scenario of its own, and hands the cancelled result back to the main
 * activity by hand. The server's order object is read directly, to check both what the app sent
 * and how the order's status changes.
 */
package cn.draridex.jiyi

import android.app.Activity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

/**
 * Membership: from Settings to the plans, a plan, a card checkout that opens
 * PayPalCardActivity and comes back, the order still unpaid, and its cancellation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class MembershipTest {
    /**
     * The rule starts no activity: each test launches MainActivity through AppHarness and so
     * drives its lifecycle itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun cardCheckoutComesBackUnpaidAndIsCancelled() {
        val scenario = AppHarness.launch()
        // The JSON that signIn returns carries the user, whose nickname labels the row that opens
        // the account page.
        val user = AppHarness.signIn().getJSONObject("user")
        tap(hasText(AppHarness.text(R.string.nav_settings)))
        tap(hasText(user.getString("nickname")))
        tap(hasText(AppHarness.text(R.string.membership_title)))
        tap(hasText("Plus"))
        // The label is formatted with an empty argument and matched as a substring, so the value
        // the app fills into it need not be known.
        tap(hasText(AppHarness.text(R.string.membership_continue, ""), substring = true))

        // The checkout opens with its method list shown; once it has loaded, the card is picked.
        val pay = hasText(AppHarness.text(R.string.membership_pay_amount, ""), substring = true) and hasClickAction() and isEnabled()
        // The pay button counts only once it is enabled, and the test waits for that before
        // choosing a method.
        compose.waitUntil(10_000) { compose.onAllNodes(pay).fetchSemanticsNodes().isNotEmpty() }
        tap(hasText(AppHarness.text(R.string.checkout_paypal)))
        tap(pay)
        // The main activity is captured so that its shadow can report the launch for a result and
        // later receive that result.
        lateinit var main: Activity
        scenario.onActivity { main = it }
        // Robolectric records the launch for a result instead of starting it; peek waits without
        // taking it, and the next line takes it.
        compose.waitUntil(10_000) { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult
        // The order is read while holding the lock on StubServer.state; single() fails if the flow
        // created anything but exactly one order.
        val order = synchronized(StubServer.state) { StubServer.state.orders.values.single() }
        assertEquals(PayPalCardActivity::class.java.name, started.intent.component?.className)
        assertEquals(order.id, started.intent.getStringExtra("orderId"))
        assertEquals("paypal", order.method)

        // The card screen opens over the checkout, loads the order and is left with system back.
        scenario.moveToState(Lifecycle.State.STARTED)
        // The main activity was just moved to STARTED, as it sits behind the card screen; the
        // app's own intent is launched as is, so the card screen gets the same orderId extra.
        val card = ActivityScenario.launchActivityForResult<PayPalCardActivity>(started.intent)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(AppHarness.text(R.string.paypal_continue_billing))).fetchSemanticsNodes().isNotEmpty() }
        // Leaving through the back dispatcher pays nothing, so the result must be RESULT_CANCELED.
        card.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        val result = card.result
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        // Results are not passed between two scenarios, so the card screen's result is delivered
        // to the main activity by hand before it is resumed.
        shadowOf(main).receiveResult(started.intent, result.resultCode, result.resultData)
        scenario.moveToState(Lifecycle.State.RESUMED)

        // Back on the checkout the order is still unpaid, also when asked again.
        tap(hasText(AppHarness.text(R.string.checkout_check)))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(AppHarness.text(R.string.checkout_pending))).fetchSemanticsNodes().isNotEmpty() }
        // order is the server's own object, so this checks the server's status and not just what
        // the screen shows.
        assertEquals("PENDING", order.status)

        tap(hasText(AppHarness.text(R.string.checkout_cancel)))
        // The confirm button has the same label as the checkout's cancel button, so only the one
        // inside a dialog is tapped.
        tap(hasText(AppHarness.text(R.string.checkout_cancel)) and hasAnyAncestor(isDialog()))
        // Both must hold: the server has closed the order and the pending notice has left the
        // screen.
        compose.waitUntil(10_000) { order.status == "CLOSED" && compose.onAllNodes(hasText(AppHarness.text(R.string.checkout_pending))).fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.onAllNodes(hasText(AppHarness.text(R.string.checkout_cancel))).fetchSemanticsNodes().isEmpty())
    }

    /** What the card form accepts before anything is sent: Visa or Mastercard with a valid checksum, a live expiry. */
    @Test fun cardInputRules() {
        // Digits may be split into groups by spaces.
        assertTrue(supportedCardNumber("4111 1111 1111 1111"))
        assertTrue(supportedCardNumber("5555555555554444"))
        assertTrue(supportedCardNumber("2223003122003222"))
        // This differs from the first number only in its last digit, which breaks the checksum.
        assertEquals(false, supportedCardNumber("4111111111111112"))
        assertEquals(false, supportedCardNumber("378282246310005"))
        // Dashes as separators are refused, unlike spaces.
        assertEquals(false, supportedCardNumber("4111-1111-1111-1111"))
        val now = java.time.YearMonth.now()
        // Builds MM/YY from a YearMonth: month 7 becomes "07", and the year keeps only its last
        // two digits.
        fun expiry(month: java.time.YearMonth) = "%02d/%02d".format(month.monthValue, month.year % 100)
        // A card that expires this month is still live; the result pairs the padded month with the
        // full four-digit year rebuilt from two digits.
        assertEquals("%02d".format(now.monthValue) to now.year.toString(), cardExpiry(expiry(now)))
        assertEquals(null, cardExpiry(expiry(now.minusMonths(1))))
        // An expiry 26 years ahead is refused, and so is month 13 on the next line.
        assertEquals(null, cardExpiry(expiry(now.plusYears(26))))
        assertEquals(null, cardExpiry("13/30"))
        val valid = expiry(now.plusYears(2))
        // Each call changes one field of an otherwise valid set, so the issue returned names that
        // field; here it is a four-digit security code with this number.
        assertEquals(CardInputIssue.SECURITY_CODE, cardInputIssue("4111111111111111", valid, "1234", "US"))
        assertEquals(CardInputIssue.COUNTRY, cardInputIssue("4111111111111111", valid, "123", ""))
        assertEquals(null, cardInputIssue("4111111111111111", valid, "123", "US"))
        // A PENDING order cannot be launched when the second time given is one millisecond before
        // the third.
        assertEquals(false, canLaunchPayment("PENDING", System.currentTimeMillis() - 1, System.currentTimeMillis()))
    }

    /**
     * Waits up to ten seconds for an enabled, clickable node that matches, then taps the first
     * one. performScrollTo throws for a node with no scrollable ancestor, so that failure is
     * ignored and the node is tapped where it stands.
     */
    private fun tap(matcher: androidx.compose.ui.test.SemanticsMatcher) {
        val target = matcher and hasClickAction() and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(target).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
}
