package cn.draridex.jiyi

import android.Manifest
import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPhoneMicrophone::class])
class RecordingTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val recordButton = SemanticsMatcher("the start button") {
        it.config.getOrNull(SemanticsProperties.Role) == androidx.compose.ui.semantics.Role.Button &&
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    } and hasClickAction()

    private fun phoneWithMicrophone() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val microphone = listOf(ShadowPhoneMicrophone.builtInMicrophone())
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(microphone)
        println("DEV>> " + app.getSystemService(AudioManager::class.java)!!.getDevices(AudioManager.GET_DEVICES_INPUTS).map { it.type to it.isSource })
        TestSystem.step()
        TestSystem.whenCreated = { println("CREATED>> $it"); shadowOf(it.getSystemService(AudioManager::class.java)).setInputDevices(microphone) }
    }

    private fun dump(tag: String) {
        println(tag + ">>" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(40))
    }

    private fun waitFor(condition: () -> Boolean) = try {
        compose.waitUntil(10_000) {
            TestSystem.step()
            condition()
        }
    } catch (e: Throwable) {
        println("STATE>> " + RecordingState.state.value + " / " + TestSystem.get(RecordingService::class.java))
        dump("FAIL")
        throw e
    }

    @Test fun recordsPausesMarksNamesAndStops() {
        phoneWithMicrophone()
        val scenario = AppHarness.launch()
        compose.waitForIdle()
        compose.onNode(recordButton).performClick()
        compose.waitForIdle()
        dump("TREE1")
        compose.onNodeWithText(AppHarness.text(R.string.recording_start_now)).performClick()
        waitFor { RecordingState.state.value.isRecording && RecordingState.state.value.elapsedMs > 1_500 }
        compose.onNodeWithText(AppHarness.text(R.string.recording_mark)).performClick()
        waitFor { RecordingState.state.value.marks.size == 1 }
        compose.onNodeWithText(AppHarness.text(R.string.recording_pause)).performClick()
        waitFor { RecordingState.state.value.paused }
        compose.onNodeWithText(AppHarness.text(R.string.recording_resume)).performClick()
        waitFor { !RecordingState.state.value.paused }
        compose.onNodeWithText(AppHarness.text(R.string.recording_add_name)).performClick()
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("Weekly sync")
        compose.onNodeWithText(AppHarness.text(R.string.save)).performClick()
        waitFor { RecordingState.state.value.subtitle == "Weekly sync" }
        // Stopping in the app is a two-second hold on the stop button; the button goes with the
        // recording layout, so the finger is lifted through the screen's next node.
        compose.onNodeWithContentDescription(AppHarness.text(R.string.recording_hold_stop)).performTouchInput { down(center) }
        waitFor { !RecordingState.state.value.isRecording }
        compose.onNodeWithText(AppHarness.text(R.string.nav_record)).performTouchInput { up() }
        println("PENDING>> " + PendingRecordStore(AppHarness.context).load())
        scenario.onActivity { println("VM>> " + androidx.lifecycle.ViewModelProvider(it)[RecorderViewModel::class.java].historyList.value) }
        compose.onNodeWithText(AppHarness.text(R.string.nav_history)).performClick()
        waitFor { compose.onAllNodes(androidx.compose.ui.test.hasText("Weekly sync")).fetchSemanticsNodes().isNotEmpty() }
    }
}
