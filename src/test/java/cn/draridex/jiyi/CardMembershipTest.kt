package cn.draridex.jiyi

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The membership bound to the connected card's serial, asked of the account server. */
@RunWith(RobolectricTestRunner::class)
class CardMembershipTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val card = CardHarness(compose)

    @Test fun checksTheConnectedCardsMembership() {
        card.start()
        AppHarness.signIn()
        card.connect()
        card.openManage()
        card.click(R.string.card_membership_title)
        card.click(R.string.card_membership_check)
        // The serial is read from the card, then /recording-cards/status?sn= answers for it.
        card.waitFor("membership checked") {
            card.has(AppHarness.text(R.string.card_membership_activation, AppHarness.text(R.string.card_membership_unverified)))
        }
        card.waitFor("serial shown") { card.has(AppHarness.text(R.string.card_device_serial, card.device.serial)) }
        card.waitFor("gift shown") {
            card.has(AppHarness.text(R.string.card_membership_gift, AppHarness.text(R.string.card_membership_unavailable)))
        }
        // Each check's result is announced, the second as well as the first.
        fun checkedToast() = TopToast.message.value?.takeIf { it.text == AppHarness.text(R.string.card_membership_checked) }?.id
        card.waitFor("first result announced") { checkedToast() != null }
        val first = checkNotNull(checkedToast())
        card.click(R.string.card_membership_check)
        card.waitFor("second result announced") { (checkedToast() ?: 0) > first }
    }

    @Test fun asksToSignInFirst() {
        card.start()
        card.connect()
        card.openManage()
        card.click(R.string.card_membership_title)
        card.waitFor("sign-in asked") { card.has(AppHarness.text(R.string.card_membership_login)) }
    }
}
