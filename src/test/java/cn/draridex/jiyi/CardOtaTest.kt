package cn.draridex.jiyi

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The card's firmware update, as far as it goes here: the update check reads the card (info, serial) and the firmware
 * catalog. The catalog parser's model and version patterns are hidden (empty) in this source, so
 * no release can match; the stand-in catalog lists none and the page says so.
 */
@RunWith(RobolectricTestRunner::class)
class CardOtaTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val card = CardHarness(compose)

    @Test fun checksForFirmwareAndFindsNone() {
        card.start()
        card.connect()
        card.openManage()
        card.click(R.string.card_sync_management)
        // The silent check after connecting already found nothing; asking again reads the card anew.
        card.waitFor("checked") { card.has(AppHarness.text(R.string.card_ota_no_release)) }
        val before = card.device.received.size
        card.click(R.string.card_ota_check)
        card.waitFor("checked again") {
            0x01 in card.device.received.drop(before) && card.has(AppHarness.text(R.string.card_ota_no_release))
        }
        assertEquals("unavailable", card.model.state.value.ota.stage)
    }
}
