package cn.draridex.jiyi

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.media.AudioManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
 * Recording with the phone (issue 6): from the RECORD tab through RecordingService, the MP3 it
 * writes, live captions from the stand-in server, and the notification's stop.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPhoneMicrophone::class])
class RecordingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The big round start button: the only unlabeled button on the RECORD tab. */
    private val recordButton = SemanticsMatcher("the start button") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    } and hasClickAction()

    private var scenario: ActivityScenario<MainActivity>? = null

    /** The app's process ends with the test: its view models, its services, its notices. */
    @After fun tearDown() {
        // The view models go with the process; left alive they would take the next test's
        // recording state.
        scenario?.onActivity { it.viewModelStore.clear() }
        TestSystem.shutDown()
        RecordingNotice.dismiss()
        ShadowPhoneMicrophone.readMillis = -1
    }

    private fun text(id: Int, vararg args: Any) = AppHarness.text(id, *args)

    private fun shown(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = try { compose.waitUntil(10_000) {
        TestSystem.step()
        condition()
    } } catch (e: Throwable) { println("FAIL>>" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(40)); throw e }

    /** A phone whose user granted the microphone and notifications, with its built-in microphone. */
    private fun start(signedIn: Boolean = false): ActivityScenario<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val microphone = listOf(ShadowPhoneMicrophone.builtInMicrophone())
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(microphone)
        TestSystem.step()
        TestSystem.whenCreated = { shadowOf(it.getSystemService(AudioManager::class.java)).setInputDevices(microphone) }
        val scenario = AppHarness.launch().also { scenario = it }
        compose.waitForIdle()
        if (signedIn) {
            AppHarness.signIn()
            // What the app does after a sign-in on its account screen.
            scenario.onActivity { switchIdentity(it) }
            compose.waitForIdle()
        }
        return scenario
    }

    /** Taps record; the first recording shows the background guide, whose start button starts it. */
    private fun record() {
        compose.onNode(recordButton).performClick()
        compose.onNodeWithText(text(R.string.recording_start_now)).performClick()
        waitFor { RecordingState.state.value.isRecording }
    }

    /** Taps the recording notification's action with this title, as the shade would send it. */
    private fun tapNotificationAction(scenario: ActivityScenario<MainActivity>, title: Int) {
        val service = TestSystem.get(RecordingService::class.java)!!
        val notification = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.last()
        val intent = shadowOf(notification.actions.first { it.title == text(title) }.actionIntent).savedIntent
        // MainActivity is on top and the intent is SINGLE_TOP: Android hands it to onNewIntent.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        compose.waitForIdle()
    }

    @Test fun recordsPausesMarksNamesAndStopsIntoThePendingList() {
        start()
        record()
        waitFor { RecordingState.state.value.elapsedMs > 1_000 }
        compose.onNodeWithText(text(R.string.recording_mark)).performClick()
        waitFor { RecordingState.state.value.marks.size == 1 }
        compose.onNodeWithText(text(R.string.recording_pause)).performClick()
        waitFor { RecordingState.state.value.paused }
        val pausedAt = RecordingState.state.value.elapsedMs
        compose.onNodeWithText(text(R.string.recording_resume)).performClick()
        waitFor { !RecordingState.state.value.paused && RecordingState.state.value.elapsedMs > pausedAt }
        compose.onNodeWithText(text(R.string.recording_add_name)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Weekly sync")
        compose.onNodeWithText(text(R.string.save)).performClick()
        waitFor { RecordingState.state.value.subtitle == "Weekly sync" }
        // Stopping in the app is a two-second hold on the stop button; the button goes with the
        // recording layout, so the finger is lifted through the screen's next node.
        compose.onNodeWithContentDescription(text(R.string.recording_hold_stop)).performTouchInput { down(center) }
        waitFor { !RecordingState.state.value.isRecording }
        compose.onNodeWithText(text(R.string.nav_record)).performTouchInput { up() }

        val saved = PendingRecordStore(app).load().single()
        assertEquals("Weekly sync", saved.customSubtitle)
        assertEquals(1, saved.marks.size)
        assertTrue(saved.durationMs >= 1_000)
        // An MPEG audio frame header (11 sync bits) opens the file the encoder wrote.
        val head = File(saved.path).readBytes()
        assertTrue(head.size > 1_000 && head[0] == 0xFF.toByte() && head[1].toInt() and 0xE0 == 0xE0)
        compose.onNodeWithText(text(R.string.nav_history)).performClick()
        waitFor { shown("Weekly sync") }
    }

    @Test fun liveCaptionsShowTheServersCaptionOfTheStreamedAudio() {
        start(signedIn = true)
        record()
        compose.onNodeWithText(text(R.string.live_title)).performClick()
        // The quota notice is written in the app itself, not in its resources.
        compose.onNodeWithText("Continue").performClick()
        waitFor { LiveCaptionState.state.value.segments.isNotEmpty() }
        val caption = LiveCaptionState.state.value.segments.first()
        waitFor { shown(caption.text) }
        // The stand-in names each segment's loudness: that of the tone the microphone gave.
        val level = (10 * log10(ShadowPhoneMicrophone.AMPLITUDE * ShadowPhoneMicrophone.AMPLITUDE / 2.0 / (32768.0 * 32768.0))).toInt()
        assertTrue(caption.text, caption.text.contains("$level dB"))
    }

    @Test fun aStopFromTheNotificationAsksFirst() {
        val scenario = start()
        record()
        tapNotificationAction(scenario, R.string.recording_stop)
        compose.onNodeWithText(text(R.string.stop_recording)).assertExists()
        compose.onNodeWithText(text(R.string.recording_stop_continue)).performClick()
        waitFor { RecordingState.state.value.elapsedMs > 1_000 }
        assertTrue(RecordingState.state.value.isRecording)

        tapNotificationAction(scenario, R.string.recording_stop)
        compose.onNodeWithText(text(R.string.recording_stop)).performClick()
        waitFor { !RecordingState.state.value.isRecording }
        assertEquals(1, PendingRecordStore(app).load().size)
    }

    @Test fun aRecordingUnderASecondIsDiscarded() {
        // A microphone whose first block takes five seconds: the stop comes before any audio.
        ShadowPhoneMicrophone.readMillis = 5_000
        val scenario = start()
        record()
        tapNotificationAction(scenario, R.string.recording_stop)
        compose.onNodeWithText(text(R.string.recording_stop)).performClick()
        waitFor { !RecordingState.state.value.isRecording }
        assertTrue(shown(text(R.string.recording_too_short)))
        assertTrue(PendingRecordStore(app).load().isEmpty())
        assertFalse(File(app.filesDir, "recordings").listFiles().orEmpty().any { it.isFile })
    }
}
