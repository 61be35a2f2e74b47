package cn.draridex.jiyi

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The recording card from the RECORD tab: find, connect, bind, read, list, sync into the
 * pending list, change a setting, all against the stand-in card.
 */
@RunWith(RobolectricTestRunner::class)
class CardTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val card = CardHarness(compose)

    @Test fun findsConnectsSyncsAndChangesSegment() {
        val recording = card.recordingName(minutesAgo = 1)
        card.device.addRecording(recording, CardHarness.silentMp3(seconds = 3))
        card.start()
        // RECORD tab → the card pill → the devices screen → the card screen; scan and pick it.
        card.connect()
        // Its info and identity, read over the link; the app's key is now the card's owner.
        card.waitFor("info shown") { card.has("1.2.10") && card.has(card.device.serial) }
        assertEquals(R.string.card_binding_this, card.model.state.value.bindingRes)
        assertNotNull(card.device.binding)
        assertNotNull(card.device.clock)
        // Its files were listed; the automatic sync takes the recording into the pending list.
        assertEquals(listOf(recording), card.model.state.value.files.map { it.name })
        card.waitForSync(recording)
        card.waitFor("sync reported") { card.has(AppHarness.text(R.string.card_sync_completed, 1)) }
        val pending = PendingRecordStore(AppHarness.context).load().single()
        assertEquals("$recording.mp3", pending.name)
        assertEquals(3000L, pending.durationMs)

        // Device settings: the segment length goes to the card and is read back from it.
        card.openManage()
        card.click(R.string.card_settings)
        val segment = AppHarness.text(R.string.card_segment)
        card.clickText("$segment: ${AppHarness.text(R.string.card_segment_30)}")
        card.clickText(AppHarness.text(R.string.card_segment_60))
        card.waitFor("segment read back") { card.has("$segment: ${AppHarness.text(R.string.card_segment_60)}") }
        assertEquals(1, card.device.segment)
        val set = card.device.received.lastIndexOf(0x16)
        assertTrue(0x05 in card.device.received.drop(set + 1))
    }

    @Test fun unbindsAndTheCardDropsTheLink() {
        card.start()
        card.connect()
        card.waitFor("bound") { card.device.binding != null }
        // Recording started on the card itself: the unbind is refused and the card stays bound.
        card.device.recState = 1
        // The dialog's button repeats the label.
        card.click(R.string.card_unbind)
        compose.onAllNodes(hasText(AppHarness.text(R.string.card_unbind)) and hasClickAction()).onLast().performClick()
        card.waitFor("refused") { card.has(AppHarness.text(R.string.card_stop_before_change)) }
        repeat(30) { card.idle() }
        assertTrue(card.device.binding != null && card.model.state.value.connected)
        card.device.recState = 0
        card.click(R.string.card_unbind)
        compose.onAllNodes(hasText(AppHarness.text(R.string.card_unbind)) and hasClickAction()).onLast().performClick()
        card.waitFor("unbound") { card.device.binding == null && !card.model.state.value.connected }
        // The app took the dropped link as the card's confirmation: another card can be picked at once.
        card.waitFor("confirmed") { !card.model.state.value.unbindPending && card.model.state.value.canSelectCard() }
    }
}
