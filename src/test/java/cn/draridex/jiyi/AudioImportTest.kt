package cn.draridex.jiyi

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** Bringing audio in: picked files merged into one pending recording, a share taken in once, the example. */
@RunWith(RobolectricTestRunner::class)
// A phone's screen, so the import list shows both files at once.
@Config(shadows = [WaveExtractorShadow::class, TaskShadow::class], qualifiers = "w411dp-h891dp")
class AudioImportTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val otherApp = TemporaryFolder()

    @After fun stopServices() = TestMedia.stopServices()

    private fun text(id: Int, vararg args: Any) = AppHarness.text(id, *args)

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) {
        TestMedia.idle()
        condition()
    }

    private fun shown(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun picksTwoFilesReordersThemAndSavesOneMergedPendingRecording() {
        val scenario = AppHarness.launch()
        AppHarness.signIn()
        // What the app does after a sign-in on its account screen.
        scenario.onActivity { switchIdentity(it) }
        compose.waitForIdle()
        val first = TestMedia.wave(otherApp.newFile("meeting-part-1.wav"), 1_000, 440).apply { setLastModified(1_700_000_000_000) }
        val second = TestMedia.wave(otherApp.newFile("meeting-part-2.wav"), 1_500, 660).apply { setLastModified(1_700_000_060_000) }
        val picked = listOf(TestMedia.offer(first), TestMedia.offer(second))

        compose.onAllNodesWithText(text(R.string.nav_history)).onFirst().performClick()
        compose.onNodeWithContentDescription(text(R.string.add_action)).performClick()
        compose.onNodeWithText(text(R.string.import_external_audio)).performClick()
        compose.onAllNodesWithText(text(R.string.import_sort_title)).filter(hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
        // The system picker answers with the two documents.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            val result = Intent().apply {
                clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) }
            }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        }
        waitFor { shown(text(R.string.import_count, 2)) && shown(second.name) && !shown(text(R.string.import_saving)) }
        assertEquals(listOf(first.name, second.name), imports(scenario).files.map { it.name })
        // Each row's remove button reads 移除, with no placeholder left in it.
        compose.onAllNodesWithText(text(R.string.import_remove)).assertCountEquals(2)

        // Long-press the second file and drag it above the first. While a row is held the screen
        // runs a frame loop, so the clock is stepped by hand until the row is let go.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText(second.name).performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(500L + 100)
        compose.onNodeWithText(second.name).performTouchInput { repeat(20) { moveBy(Offset(0f, -20f)) } }
        repeat(60) { if (imports(scenario).files.first().name != second.name) { compose.mainClock.advanceTimeByFrame(); TestMedia.idle() } }
        compose.onNodeWithText(second.name).performTouchInput { up() }
        compose.mainClock.autoAdvance = true
        assertEquals(listOf(second.name, first.name), imports(scenario).files.map { it.name })
        assertTrue(shown(text(R.string.import_sort_manual)))

        // Save without transcribing: one pending recording made of both files, second first.
        compose.onNodeWithText(text(R.string.import_transcribe_audio)).performClick()
        compose.onNodeWithText(text(R.string.import_save_audio)).performClick()
        val item = PendingRecordStore(AppHarness.context).load().single()
        assertEquals(2, item.sourcePaths.size)
        assertTrue(item.sourcePaths[0].endsWith(".wav"))
        assertEquals(2_500L, item.durationMs)
        // ProcessingService merges the parts into the recording's own file.
        waitFor {
            TestMedia.runStartedServices()
            File(item.path).isFile
        }
        val merged = File(item.path)
        assertTrue(merged.name.endsWith(".mp3"))
        val head = merged.readBytes().take(3)
        assertTrue("MP3 frames", head[0] == 0xFF.toByte() && head[1].toInt() and 0xE0 == 0xE0 || String(head.toByteArray()) == "ID3")
        assertEquals(1, PendingRecordStore(AppHarness.context).load().size)
        assertEquals("", PendingRecordStore(AppHarness.context).load().single().error)
    }

    @Test fun aSharedRecordingOpensTheImportOnceOnly() {
        AppHarness.serverUrl
        StubServer.reset()
        AppHarness.signIn()
        val memo = TestMedia.wave(otherApp.newFile("voice-memo.wav"), 800, 523)
        // Another app shares the recording with this one.
        val share = Intent(Intent.ACTION_SEND).setType("audio/wav").setPackage(AppHarness.context.packageName)
            .putExtra(Intent.EXTRA_STREAM, TestMedia.offer(memo)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Android makes the activity from the share. (ActivityScenario tracks its activity by the
        // intent it started, which the app replaces once the share is taken in, so the activity is
        // driven through its lifecycle directly.)
        Robolectric.buildActivity(MainActivity::class.java, share).setup().let { first ->
            waitFor { imports(first.get()).files.size == 1 && !imports(first.get()).busy }
            assertTrue(imports(first.get()).open)
            assertTrue(shown(memo.name))
            first.pause().stop().destroy()
        }
        // The same intent handed to the task again, as when the activity is made anew from it.
        Robolectric.buildActivity(MainActivity::class.java, share).setup().let { second ->
            compose.waitForIdle()
            assertFalse(imports(second.get()).open)
            assertFalse(shown(memo.name))
            assertEquals(1, imports(second.get()).files.size)
            second.pause().stop().destroy()
        }
    }

    /** A shared platform link is confirmed, then queued to fetch its audio (the platform can't be reached here). */
    @Test fun aSharedLinkIsConfirmedAndQueued() {
        AppHarness.serverUrl
        StubServer.reset()
        AppHarness.signIn()
        val link = "https://www.bilibili.com/video/BV1xx411c7mD"
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(AppHarness.context.packageName)
            .putExtra(Intent.EXTRA_TEXT, "周会录像 $link#t=30")
        Robolectric.buildActivity(MainActivity::class.java, share).setup().let { activity ->
            waitFor { shown(text(R.string.media_link_share_confirm)) }
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            waitFor { PendingRecordStore(AppHarness.context).load().any { it.mediaUrl == link } }
            assertFalse(shown(text(R.string.media_link_share_confirm)))
            activity.pause().stop().destroy()
        }
    }

    /** The import list the screen shows, from the activity's own model. */
    private fun imports(scenario: ActivityScenario<MainActivity>): AudioImportState {
        lateinit var state: AudioImportState
        scenario.onActivity { state = imports(it) }
        return state
    }

    private fun imports(activity: MainActivity): AudioImportState = ViewModelProvider(activity)[AudioImportModel::class.java].state.value

    @Test fun addsTheExampleRecordingToTheHistory() {
        AppHarness.launch()
        compose.onAllNodesWithText(text(R.string.nav_history)).onFirst().performClick()
        compose.onNodeWithText(text(R.string.import_sample)).performClick()
        waitFor { shown(text(R.string.example_label)) }
        val example = HistoryRepository(AppHarness.context).records.value.single()
        assertTrue(example.isExample)
        assertTrue(example.result.transcript.contains("Alex"))
        assertTrue(File(example.audioPath).length() > 0)
    }
}
