package cn.draridex.jiyi

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the card jobs rest on: whose card it is, which recordings sync, losing the link. */
@RunWith(RobolectricTestRunner::class)
class CardRulesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val card = CardHarness(compose)

    @Test fun leavesACardBoundToAnotherPhoneAlone() {
        val owner = "0123456789abcdef".toByteArray()
        card.device.binding = owner.clone()
        card.start()
        card.click(R.string.card_home_add_action)
        card.click(R.string.card_scan)
        card.waitFor("card advertised") { card.has(card.device.name) }
        card.clickText(card.device.name)
        card.waitFor("refused") { card.has(AppHarness.text(R.string.card_bound_elsewhere)) }
        val state = card.model.state.value
        assertFalse(state.connected)
        assertTrue(state.savedDevices.isEmpty())
        assertTrue(owner.contentEquals(card.device.binding))
        assertFalse(0x03 in card.device.received)
    }

    @Test fun opensTheCardScreenFromItsNotificationIntent() {
        card.start(cardScreenIntent(AppHarness.context))
        card.waitFor("card screen") { card.has(AppHarness.text(R.string.card_scan)) }
        card.connect(fromRecordTab = false)
        assertTrue(card.model.state.value.connected)
    }

    @Test fun syncsOnlyRecordingsInsideTheRange() {
        val recent = card.recordingName(minutesAgo = 5)
        val old = card.recordingName(minutesAgo = 2 * 24 * 60)
        card.device.addRecording(old, CardHarness.silentMp3(seconds = 2))
        card.device.addRecording(recent, CardHarness.silentMp3(seconds = 2))
        card.start()
        card.connect()
        card.waitForSync(recent, seconds = 2)
        // The default range is one day: the two-day-old recording stays on the card only.
        repeat(100) { card.idle() }
        assertEquals(listOf("$recent.mp3"), PendingRecordStore(AppHarness.context).load().map { it.name })
        assertEquals(listOf(recent), card.model.synchronizer.store.list(card.device.address).map { it.name })
    }

    @Test fun pausesFromTheSyncNotificationAndResumes() {
        val recording = card.recordingName(minutesAgo = 5)
        card.device.addRecording(recording, CardHarness.silentMp3(seconds = 2))
        card.start()
        card.connect()
        // Binding the card asks for the sync service; it is started as Android would start it, and
        // its notification's pause action is sent before the first sync cycle takes the file.
        val app = AppHarness.context as Application
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == CardSyncService::class.java.name }
        val service = Robolectric.buildService(CardSyncService::class.java, start).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        notification.actions.single().actionIntent.send()
        val pause = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == CardSyncService::class.java.name }
        service.withIntent(pause).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        card.waitFor("paused") { card.has(AppHarness.text(R.string.card_sync_paused)) }
        repeat(100) { card.idle() }
        assertFalse(0x0B in card.device.received)
        // The panel's sync button (it reads "all synced": nothing was listed yet) resumes and takes
        // the recording after all.
        card.click(R.string.card_sync_idle)
        card.waitForSync(recording, seconds = 2)
    }

    @Test fun reconnectsWhenTheCardComesBack() {
        card.start()
        card.connect()
        card.device.powerOff()
        card.waitFor("link lost") { !card.model.state.value.connected }
        card.device.powerOn()
        // The saved card is reconnected by the sync loop's back-off, without a tap.
        card.waitFor("reconnected", rounds = 900) { card.model.state.value.connected && card.model.state.value.info != null }
        assertEquals(card.device.address, card.model.savedDevice()?.address)
    }
}
