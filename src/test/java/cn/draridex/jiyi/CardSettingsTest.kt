package cn.draridex.jiyi

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The card's management page: USB copy, the card's clock, formatting its storage and a factory reset. */
@RunWith(RobolectricTestRunner::class)
class CardSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val card = CardHarness(compose)

    @Test fun syncsTheClockFormatsAndResets() {
        // Outside the sync range, so the automatic sync leaves it on the card.
        card.device.addRecording(card.recordingName(minutesAgo = 3 * 24 * 60), CardHarness.silentMp3(seconds = 1))
        card.device.segment = 2
        card.start()
        card.connect()
        card.openManage()
        card.click(R.string.card_sync_management)
        // USB copy was turned on at the card itself after the app read it: switching it on from the
        // app says "on", so the card stays on and the app agrees.
        card.device.usbCopy = true
        card.click(R.string.card_usb_computer_copy)
        card.waitFor("usb copy on") { card.model.state.value.info?.usbCopy == true && !card.model.state.value.busy }
        assertTrue(card.device.usbCopy)
        assertEquals("", card.model.state.value.error)

        val sent = card.device.received.count { it == 0x04 }
        card.click(R.string.card_sync_time)
        card.waitFor("clock set") { card.device.received.count { it == 0x04 } == sent + 1 }

        // Formatting asks first (the dialog's button repeats the label), then the card confirms
        // the wipe and the app's list follows.
        card.click(R.string.card_format_device)
        compose.onAllNodes(hasText(AppHarness.text(R.string.card_format_device)) and hasClickAction()).onLast().performClick()
        card.waitFor("formatted") { card.device.recordings.isEmpty() && card.model.state.value.files.isEmpty() }
        card.waitFor("format done") { !card.model.state.value.formatting && card.model.state.value.messageRes == R.string.card_operation_complete }

        card.click(R.string.card_factory_reset)
        compose.onAllNodes(hasText(AppHarness.text(R.string.card_factory_reset)) and hasClickAction()).onLast().performClick()
        card.waitFor("reset") { 0x12 in card.device.received }
        assertEquals(0, card.device.segment)
        assertTrue(card.model.state.value.connected)
    }
}
