/*
 * Robolectric UI tests drive the app's recording flow through PhoneRecorder, which starts the
 * activity, taps the RECORD tab and holds to stop, while ShadowPhoneMicrophone feeds a paced 440
 * Hz tone. Progress is read from the global RecordingState and LiveCaptionState flows, and results
 * are checked in PendingRecordStore, HistoryRepository and the recordings folder. Notification
 * actions reach MainActivity through onNewIntent. Each test calls phone.start first, and tearDown
 * always calls phone.finish.
 */
package cn.draridex.jiyi

import android.app.NotificationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import kotlin.math.log10
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Recording with the phone: from the RECORD tab through RecordingService, the MP3 it
 * writes, live captions from the stand-in server, and the notification's stop.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPhoneMicrophone::class])
class RecordingTest {
    /**
     * The rule launches no activity of its own; PhoneRecorder opens the scenario and shares this
     * rule's compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = PhoneRecorder(compose)

    /**
     * Runs after every test, failed or not.
     */
    @After fun tearDown() = phone.finish()

    /**
     * Formats a string resource the way the app shows it, so text matchers and assertions match
     * what is on screen.
     */
    private fun text(id: Int, vararg args: Any) = phone.text(id, *args)

    /** Taps the recording notification's action with this title, as the shade would send it. */
    private fun tapNotificationAction(title: Int) {
        // The recording service must already be running; the !! fails the test if it never
        // started.
        val service = TestSystem.get(RecordingService::class.java)!!
        // Takes the most recently posted notification, which carries the recording's current
        // actions.
        val notification = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // The action is found by its localized title, and first throws if no action has it;
        // savedIntent is the intent held inside the action's PendingIntent.
        val intent = shadowOf(notification.actions.first { it.title == text(title) }.actionIntent).savedIntent
        // MainActivity is on top and the intent is SINGLE_TOP: Android hands it to onNewIntent.
        phone.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        // Lets the dialog or state change compose before the caller asserts.
        compose.waitForIdle()
    }

    @Test fun recordsPausesMarksNamesAndStopsIntoThePendingList() {
        phone.start()
        phone.record()
        // Waiting past one second keeps the saved duration above the length that
        // aRecordingUnderASecondIsDiscarded shows is thrown away.
        phone.waitFor { RecordingState.state.value.elapsedMs > 1_000 }
        compose.onNodeWithText(text(R.string.recording_mark)).performClick()
        phone.waitFor { RecordingState.state.value.marks.size == 1 }
        // The pause button's label stands beside its icon, not under it.
        val icon = compose.onNodeWithContentDescription(text(R.string.pause), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val label = compose.onNodeWithText(text(R.string.pause), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        // On failure, the message prints both rectangles.
        assertTrue("$icon $label", label.left >= icon.right)
        compose.onNodeWithText(text(R.string.recording_pause)).performClick()
        phone.waitFor { RecordingState.state.value.paused }
        // Kept so that the check after resuming proves the clock moved on, not only that the
        // paused flag cleared.
        val pausedAt = RecordingState.state.value.elapsedMs
        compose.onNodeWithText(text(R.string.recording_resume)).performClick()
        phone.waitFor { !RecordingState.state.value.paused && RecordingState.state.value.elapsedMs > pausedAt }
        compose.onNodeWithText(text(R.string.recording_add_name)).performClick()
        // onNode needs exactly one match, so the name dialog's field must be the only editable
        // node at this point.
        compose.onNode(hasSetTextAction()).performTextInput("Weekly sync")
        compose.onNodeWithText(text(R.string.save)).performClick()
        phone.waitFor { RecordingState.state.value.subtitle == "Weekly sync" }
        phone.holdToStop()

        // single() fails on an empty list or on more than one pending record.
        val saved = PendingRecordStore(phone.app).load().single()
        assertEquals("Weekly sync", saved.customSubtitle)
        assertEquals(1, saved.marks.size)
        assertTrue(saved.durationMs >= 1_000)
        // An MPEG audio frame header (11 sync bits) opens the file the encoder wrote.
        val head = File(saved.path).readBytes()
        // More than 1,000 bytes means the file holds audio beyond a lone frame header.
        assertTrue(head.size > 1_000 && head[0] == 0xFF.toByte() && head[1].toInt() and 0xE0 == 0xE0)
        phone.tab(R.string.nav_history)
        phone.waitFor { phone.shown("Weekly sync") }
    }

    @Test fun aRecordingMadeSignedOutIsCopiedIntoTheAccountAtTheSignInItAsksFor() {
        phone.start()
        // 1,500 ms is over the one-second minimum, so the recording is kept.
        phone.recordFor(1_500)
        val guest = PendingRecordStore(phone.app).load().single()
        // An account that exists on the server, not yet signed in on this phone.
        AppHarness.signIn()
        // The account stays on the server but the phone is signed out, so the sign-in must go
        // through the UI.
        AccountSession.clear(phone.app)
        phone.tab(R.string.nav_history)
        phone.waitFor { phone.shown(text(R.string.transcription_sign_in)) }
        compose.onNode(hasText(text(R.string.transcription_sign_in)) and hasClickAction()).performClick()
        compose.onNode(hasText(text(R.string.login)) and hasClickAction()).performClick()
        // Typing waits until the password field has composed.
        phone.waitFor { compose.onAllNodes(hasSetTextAction() and hasText(text(R.string.account_pwd))).fetchSemanticsNodes().isNotEmpty() }
        // Replacement clears any text already in the field.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.account))).performTextReplacement("13800138000")
        compose.onNode(hasSetTextAction() and hasText(text(R.string.account_pwd))).performTextReplacement("secret-123")
        // onLast picks the last matching clickable node, and the scroll brings it into view before
        // the click.
        compose.onAllNodes(hasText(text(R.string.account_login)) and hasClickAction()).onLast().performScrollTo().performClick()
        // The copy is queued in the account and its page opens; started there, the stand-in transcribes it.
        phone.waitFor { phone.shown(text(R.string.transcription_not_started)) }
        // The pending list still holds one entry with the guest's name: the recording was copied,
        // not duplicated.
        assertEquals(guest.name, PendingRecordStore(phone.app).load().single().name)
        compose.onNode(hasText(text(R.string.transcription_start)) and hasClickAction()).performScrollTo().performClick()
        // Allows up to 30 s because the transcription comes back from the server.
        phone.waitFor(30_000) { HistoryRepository(phone.app).records.value.isNotEmpty() }
        val record = HistoryRepository(phone.app).records.value.single()
        assertEquals(guest.name, record.name)
        assertEquals(guest.path, PendingRecordStore(phone.app, "").load().single().path)
    }

    @Test fun liveCaptionsShowTheServersCaptionOfTheStreamedAudio() {
        phone.start(signedIn = true)
        phone.record()
        compose.onNodeWithText(text(R.string.live_title)).performClick()
        // The quota notice is written in the app itself, not in its resources.
        compose.onNodeWithText("Continue").performClick()
        phone.waitFor { LiveCaptionState.state.value.segments.isNotEmpty() }
        val caption = LiveCaptionState.state.value.segments.first()
        phone.waitFor { phone.shown(caption.text) }
        // The stand-in names each segment's loudness: that of the tone the microphone gave.
        val level = (10 * log10(ShadowPhoneMicrophone.AMPLITUDE * ShadowPhoneMicrophone.AMPLITUDE / 2.0 / (32768.0 * 32768.0))).toInt()
        assertTrue(caption.text, caption.text.contains("$level dB"))
    }

    @Test fun aStopFromTheNotificationAsksFirst() {
        phone.start()
        phone.record()
        // A stop from the notification opens a confirmation instead of ending the recording.
        tapNotificationAction(R.string.recording_stop)
        compose.onNodeWithText(text(R.string.stop_recording)).assertExists()
        // Choosing to continue closes the dialog and recording carries on.
        compose.onNodeWithText(text(R.string.recording_stop_continue)).performClick()
        phone.waitFor { RecordingState.state.value.elapsedMs > 1_000 }
        assertTrue(RecordingState.state.value.isRecording)

        tapNotificationAction(R.string.recording_stop)
        // This time the dialog's stop button is tapped; the notification itself is not part of the
        // compose tree, so the matcher finds only the dialog's button.
        compose.onNodeWithText(text(R.string.recording_stop)).performClick()
        phone.waitFor { !RecordingState.state.value.isRecording }
        // The recording passed one second, so exactly one pending record is saved.
        assertEquals(1, PendingRecordStore(phone.app).load().size)
    }

    @Test fun aRecordingUnderASecondIsDiscarded() {
        // A microphone whose first block takes five seconds: the stop comes before any audio.
        ShadowPhoneMicrophone.readMillis = 5_000
        phone.start()
        phone.record()
        // The stop is sent at once, so no audio has been read yet.
        tapNotificationAction(R.string.recording_stop)
        compose.onNodeWithText(text(R.string.recording_stop)).performClick()
        phone.waitFor { !RecordingState.state.value.isRecording }
        assertTrue(phone.shown(text(R.string.recording_too_short)))
        assertTrue(PendingRecordStore(phone.app).load().isEmpty())
        // orEmpty covers a recordings folder that was never created, since listFiles then returns
        // null.
        assertFalse(File(phone.app.filesDir, "recordings").listFiles().orEmpty().any { it.isFile })
    }
}
