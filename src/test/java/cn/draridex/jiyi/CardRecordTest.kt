package cn.draridex.jiyi

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A recording started and stopped on the card from the phone, then synced. */
@RunWith(RobolectricTestRunner::class)
class CardRecordTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val card = CardHarness(compose)

    /** The big round start button: the only unlabeled button on the RECORD tab. */
    private val startButton = SemanticsMatcher("the start button") {
        it.config.getOrElseNullable(SemanticsProperties.Role) { null } == Role.Button &&
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    } and hasClickAction()

    @Test fun recordsOnTheCardAndSyncsTheNewFile() {
        shadowOf(AppHarness.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        card.device.heard = CardHarness.silentMp3(seconds = 4)
        card.start()
        card.connect()
        compose.onAllNodesWithContentDescription(AppHarness.text(R.string.account_back)).onFirst().performClick()
        card.waitFor("card home") { compose.onAllNodes(startButton).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(startButton).onFirst().performClick()
        card.waitFor("card recording") { card.device.recState == 1 && card.model.state.value.info?.recording == 1 }
        // The live preview is asked of its foreground service (Robolectric runs no service by
        // itself; the card sends no live audio here).
        val started = generateSequence { shadowOf(AppHarness.context as Application).nextStartedService }.toList()
        val preview = started.single { it.component?.className == CardRecordingPreviewService::class.java.name }
        // Started as Android would start it: the service comes up in the foreground and waits
        // for the card's audio.
        val controller = Robolectric.buildService(CardRecordingPreviewService::class.java, preview).create().startCommand(0, 1)
        val service = controller.get()
        card.idle()
        assertTrue(CardRecordingPreview.running)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(CardPreviewSource.WAITING, CardRecordingPreview.source.value)
        // A mark three seconds in, on the card's timer.
        repeat(30) { card.idle() }
        compose.onAllNodes(hasText(AppHarness.text(R.string.recording_mark)) and hasClickAction()).onFirst().performClick()
        repeat(5) { card.idle() }
        // Stopping (the hold button's click action, as accessibility offers it) asks first; the card
        // files what it heard and the sync takes the new file.
        compose.onAllNodesWithContentDescription(AppHarness.text(R.string.recording_hold_stop)).onFirst()
            .performSemanticsAction(SemanticsActions.OnClick)
        card.idle()
        card.click(R.string.recording_stop)
        card.waitFor("card stopped") { card.device.recState == 0 && card.device.recordings.size == 1 }
        // The preview ends itself with the card's recording; Android then destroys it.
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertFalse(CardRecordingPreview.running)
        val recording = card.device.recordings.keys.single()
        card.waitForSync(recording, seconds = 4)
        val pending = PendingRecordStore(AppHarness.context).load().single()
        assertEquals(1, pending.marks.size)
        assertTrue(pending.marks.single() in 2_500L..4_000L)
        assertEquals(listOf(0x06, 0x07), card.device.received.filter { it in 0x06..0x09 })
    }

    /** On the card home the input is switched to the phone's microphone, and back to the card. */
    @Test fun switchesTheInputToThePhoneAndBack() {
        card.start()
        card.connect()
        compose.onAllNodesWithContentDescription(AppHarness.text(R.string.account_back)).onFirst().performClick()
        val cardSource = hasText(AppHarness.text(R.string.card_source_current_card, ""), substring = true) and hasClickAction()
        card.waitFor("card home") { compose.onAllNodes(cardSource).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(cardSource).performClick()
        val phoneSource = hasText(AppHarness.text(R.string.headset_phone), substring = true) and hasClickAction()
        card.waitFor("phone input") { compose.onAllNodes(phoneSource).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(RecordingInputSelection.phoneOverride.value)
        compose.onNode(phoneSource).performClick()
        card.waitFor("card input again") { compose.onAllNodes(cardSource).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(RecordingInputSelection.phoneOverride.value)
    }
}
