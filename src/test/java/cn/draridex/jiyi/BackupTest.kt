package cn.draridex.jiyi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import java.io.RandomAccessFile
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Local backup: a zip of the notes and their audio, restored into the notes after one is deleted; the size cap. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BackupTest {
    // Effects resume on the test's main thread after their background work, as on a device, where
    // they resume on the main thread (ui-test's default dispatcher resumes them where the work ended).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    @get:Rule val storage = TemporaryFolder()

    private val context get() = AppHarness.context
    private fun text(id: Int, vararg args: Any) = AppHarness.text(id, *args)
    private fun shown(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Steps the clock while background work finishes; what the screens launch runs as the clock moves. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            compose.waitForIdle()
            TestMedia.idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Condition still not satisfied after 10 s" }
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(10)
        }
    }

    private fun signedIn(): ActivityScenario<MainActivity> {
        val scenario = AppHarness.launch()
        AppHarness.signIn()
        scenario.onActivity { switchIdentity(it) }
        compose.waitForIdle()
        return scenario
    }

    @Test fun backsUpRestoresADeletedNoteWithItsAudio() {
        val scenario = signedIn()
        val audio = TestMedia.wave(storage.newFile("review.wav"), 1_200, 440)
        HistoryRepository(context).add("job-review", "项目复盘.wav", result("复盘：下个版本先修导入。"), durationMs = 1_200, audioPath = audio.absolutePath)

        val backup = storage.newFile("jiyi-backup.zip")
        openSettingsPage(R.string.settings_row_backup)
        compose.onNodeWithText(text(R.string.backup_export)).performClick()
        val earlier = TopToast.message.value?.id
        answerPicker(scenario, Intent.ACTION_CREATE_DOCUMENT, TestMedia.document(backup))
        // A new message, drawn on the screen (it may be set after the screen was last idle).
        waitFor { TopToast.message.value?.takeIf { it.id != earlier }?.text == text(R.string.backup_saved) && shown(text(R.string.backup_saved)) }
        ZipFile(backup).use { zip -> assertEquals(setOf("audio/0.bin", "manifest.json"), zip.entries().toList().map { it.name }.toSet()) }

        // The note is deleted, and the trash emptied.
        HistoryRepository(context).run {
            remove(records.value.single().id)
            deleteTrashed(allRecords().associate { it.id to it.deletedAt })
        }
        assertTrue(HistoryRepository(context).allRecords().isEmpty())

        // Restored from the backup, on the same page: the note is back, with its audio.
        compose.onNodeWithText(text(R.string.backup_restore)).performClick()
        compose.onNodeWithText(text(R.string.ux_backup_choose_file)).performClick()
        answerPicker(scenario, Intent.ACTION_OPEN_DOCUMENT, TestMedia.document(backup))
        waitFor { TopToast.message.value?.text == text(R.string.ux_backup_restored, 1) }
        val restored = HistoryRepository(context).records.value.single()
        assertEquals("job-review", restored.jobId)
        assertTrue(File(restored.audioPath).readBytes().contentEquals(audio.readBytes()))
        // And the HISTORY tab lists it again.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onAllNodesWithText(text(R.string.nav_history)).onFirst().performClick()
        waitFor { shown("复盘：下个版本先修导入。") }
    }

    @Test fun refusesABackupOverTheSizeCap() {
        val scenario = signedIn()
        // A recording one byte over the cap (sparse: the disk holds none of it).
        val huge = storage.newFile("all-day.wav").also { RandomAccessFile(it, "rw").use { file -> file.setLength(BACKUP_MAX_BYTES + 1) } }
        HistoryRepository(context).add("job-all-day", "全天录音.wav", result("全天录音。"), audioPath = huge.absolutePath)

        val backup = storage.newFile("too-big.zip")
        openSettingsPage(R.string.settings_row_backup)
        compose.onNodeWithText(text(R.string.backup_export)).performClick()
        answerPicker(scenario, Intent.ACTION_CREATE_DOCUMENT, TestMedia.document(backup))
        val cap = formatStorageCapacity(BACKUP_MAX_BYTES, context.resources.configuration.locales[0])
        waitFor { RecorderFeedback.failures.value.any { it.owner == "backup" } }
        assertTrue(shown(text(R.string.backup_error_too_large, cap)))
        // Refused before the document was opened: nothing was written.
        assertEquals(0L, backup.length())
        assertFalse(shown(text(R.string.backup_saved)))
        compose.onNodeWithText(text(R.string.dialog_ok)).performClick()
    }

    private fun result(transcript: String) =
        RecordingResult("说话人1：$transcript", transcript, listOf(transcript), emptyList(), MindMapNode(transcript))

    private fun openSettingsPage(row: Int) {
        compose.onAllNodesWithText(text(R.string.nav_settings)).onFirst().performClick()
        compose.waitForIdle()
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("notes-storage")
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
        compose.onNodeWithText(text(row)).performClick()
        compose.waitForIdle()
    }

    /** Taps the confirming button of the dialog just opened (a menu item may carry the same label). */
    private fun confirm(label: Int) {
        val button = hasText(text(label)) and hasClickAction() and hasAnyAncestor(isDialog())
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodes(button).fetchSemanticsNodes().size == 1 }
        compose.onNode(button).performClick()
        compose.waitForIdle()
    }

    /** The system's document picker answers with the document the user chose. */
    private fun answerPicker(scenario: ActivityScenario<MainActivity>, action: String, document: Uri) {
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(action, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        }
    }
}
