package cn.draridex.jiyi

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The card's own files, downloaded by hand, deleted from the card, and the kept copy imported. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mp3ExtractorShadow::class])
class CardFilesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val card = CardHarness(compose)

    @Test fun downloadsAFileAndDeletesItFromTheCard() {
        // Three days old: outside the automatic sync's range, so only a manual download takes it.
        val old = card.recordingName(minutesAgo = 3 * 24 * 60)
        val audio = CardHarness.silentMp3(seconds = 2)
        card.device.addRecording(old, audio)
        card.start()
        // Signed in, as importing asks; the app starts its screen again after a sign-in.
        AppHarness.signIn()
        card.scenario.onActivity { switchIdentity(it) }
        card.connect()
        card.openManage()
        card.click(R.string.card_sync_advanced)
        card.click(R.string.card_files)
        card.waitFor("device file listed") { card.has(old) }

        // Download in the card's own encoding: the file arrives over BLE and is kept on the phone.
        card.click(R.string.download)
        val output = AppHarness.text(R.string.card_output)
        card.clickText("$output: ${AppHarness.text(R.string.card_format_playable)}")
        card.clickText(AppHarness.text(R.string.card_format_original))
        compose.onAllNodesWithText(AppHarness.text(R.string.download)).onLast().performClick()
        // Kept under the card file's name; MediaExtractor finds its audio track, so it is playable.
        card.waitFor("downloaded") { card.has("$old-") }
        val local = card.model.state.value.local.single { it.file.extension == "mp3" }
        assertTrue(local.file.readBytes().contentEquals(audio))

        // Deleting asks first, then the card forgets the file and the list follows it.
        card.click(R.string.delete)
        card.clickText(AppHarness.text(R.string.card_delete_confirm, old))
        card.waitFor("deleted") { card.device.recordings.isEmpty() && card.model.state.value.files.isEmpty() }

        // The kept file is imported: the import list shows it by name and queues it.
        card.click(R.string.local_import_file)
        card.waitFor("import list") { card.has(local.file.name) && card.has(AppHarness.text(R.string.import_start_transcription)) }
        card.click(R.string.import_start_transcription)
        card.waitFor("queued") { PendingRecordStore(AppHarness.context).load().any { it.name == local.file.name } }
    }
}
