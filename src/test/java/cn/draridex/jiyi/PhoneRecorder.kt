package cn.draridex.jiyi

import android.Manifest
import android.app.Application
import android.media.AudioManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * The app on a phone with a microphone (ShadowPhoneMicrophone), driven from its start as a user
 * drives it: the RECORD tab's start, stop and the screens after it. Tests that use it declare
 * @Config(shadows = [ShadowPhoneMicrophone::class]) and call finish() in @After.
 */
internal class PhoneRecorder(private val compose: ComposeTestRule) {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * An icon button without a label: the RECORD tab's big round start button, the more menu of a
     * record's page (each the only one on its screen).
     */
    val unlabeledButton = SemanticsMatcher("an unlabeled button") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    } and hasClickAction()

    fun text(id: Int, vararg args: Any) = AppHarness.text(id, *args)

    fun shown(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) = try {
        compose.waitUntil(timeoutMillis) {
            TestSystem.step()
            condition()
        }
    } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        // The screens as they stood, for the report.
        println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(40))
        throw timeout
    }

    /**
     * The app's start on a phone whose user granted the microphone and notifications; signed in
     * through the app's account code when asked.
     */
    fun start(signedIn: Boolean = false): ActivityScenario<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val microphone = listOf(ShadowPhoneMicrophone.builtInMicrophone())
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(microphone)
        TestSystem.step()
        // Robolectric keeps AudioManager's devices per context: the service's own context gets them too.
        TestSystem.whenCreated = { shadowOf(it.getSystemService(AudioManager::class.java)).setInputDevices(microphone) }
        scenario = AppHarness.launch()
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
    fun record() {
        compose.onNode(unlabeledButton).performClick()
        compose.onNodeWithText(text(R.string.recording_start_now)).performClick()
        waitFor { RecordingState.state.value.isRecording }
    }

    /**
     * Stops with the stop button's two-second hold; the button goes with the recording layout, so
     * the finger is lifted through the screen's next node.
     */
    fun holdToStop() {
        compose.onNodeWithContentDescription(text(R.string.recording_hold_stop)).performTouchInput { down(center) }
        waitFor { !RecordingState.state.value.isRecording }
        compose.onNodeWithText(text(R.string.nav_record)).performTouchInput { up() }
    }

    /** Records about as long as asked, then stops. */
    fun recordFor(millis: Long) {
        record()
        waitFor(millis + 10_000) { RecordingState.state.value.elapsedMs >= millis }
        holdToStop()
    }

    fun model(): RecorderViewModel {
        var model: RecorderViewModel? = null
        scenario.onActivity { model = ViewModelProvider(it)[RecorderViewModel::class.java] }
        return model!!
    }

    fun tab(title: Int) {
        compose.onNodeWithText(text(title)).performClick()
        compose.waitForIdle()
    }

    /**
     * The app's process ends with the test: its screens (their effects end, so dialogs left open
     * are counted closed), its view models (left alive they would take the next test's recording
     * state), its services, its notices.
     */
    fun finish() {
        if (::scenario.isInitialized) scenario.onActivity {
            it.findViewById<android.view.ViewGroup>(android.R.id.content)!!.removeAllViews()
            it.viewModelStore.clear()
        }
        TestSystem.shutDown()
        RecordingNotice.dismiss()
        ShadowPhoneMicrophone.readMillis = -1
    }
}
