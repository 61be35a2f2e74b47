package cn.draridex.jiyi

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A record opened from the HISTORY tab and worked on through its screens (J15–J26). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class RecordTest {
    /**
     * Effects run on the main thread as on a device: the rule's default test dispatcher would
     * resume a screen's coroutine on the IO thread that finished its request.
     */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val screens = LibraryScreens(compose)
    private fun text(id: Int, vararg args: Any) = AppHarness.text(id, *args)
    private lateinit var audio: File

    /** The weekly meeting, with two speakers and a minute of audio the media player knows. */
    private fun LibraryScreens.openMeeting(): RecorderViewModel {
        val model = startSignedIn()
        audio = audioFile("weekly", seconds = 1)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        addRecord(
            model, "周会", "周会纪要", "本周完成了接口联调", RecordingCategory.MEETING, System.currentTimeMillis(),
            audioPath = audio.path,
            speeches = listOf("说话人1" to "接口已经联调完成。", "说话人2" to "下周开始压测。"),
        )
        tab(R.string.nav_history)
        click("周会纪要")
        waitFor(text(R.string.record_detail_title))
        return model
    }

    /** The record page's list (the playback transcript and the section rail are lists too). */
    private fun page() = compose.onAllNodes(hasScrollToIndexAction()).onFirst()

    private fun LibraryScreens.scrollTo(text: String) {
        page().performScrollToNode(hasText(text, substring = true))
        waitFor(text, substring = true)
    }

    @Test fun readsThePageAndPlaysAndSeeks() = with(screens) {
        openMeeting()
        scrollTo("本周完成了接口联调")
        scrollTo("说话人2：下周开始压测。")
        page().performScrollToIndex(0)
        clickDescription(text(R.string.playback_play))
        waitUntil { compose.onAllNodes(hasContentDescription(text(R.string.playback_pause))).fetchSemanticsNodes().isNotEmpty() }
        clickDescription(text(R.string.playback_forward_10))
        waitFor(playbackTime(10_000))
        assertTrue(shows(playbackTime(60_000)))
    }

    @Test fun renamesItAndEditsTheSummaryThenRestoresTheOriginal() = with(screens) {
        val model = openMeeting()
        val id = model.historyRepository.records.value.single().id
        fun record() = model.historyRepository.records.value.first { it.id == id }
        clickDescription(text(R.string.edit_filename))
        compose.onNode(hasContentDescription(text(R.string.edit_filename)) and hasSetTextAction()).apply {
            performTextReplacement("周会（定稿）")
            performImeAction()
        }
        waitUntil { recordingDisplayName(record().name) == "周会（定稿）" }

        click(text(R.string.editor_title))
        click(text(R.string.editor_summary))
        compose.onNode(hasSetTextAction()).performTextReplacement("本周完成了联调和评审")
        click(text(R.string.review_save))
        waitUntil { record().result.summary == "本周完成了联调和评审" }
        scrollTo("本周完成了联调和评审")

        page().performScrollToIndex(0)
        click(text(R.string.editor_title))
        click(text(R.string.editor_restore_original))
        click(text(R.string.editor_restore_original))
        click(text(R.string.review_save))
        waitUntil { record().result.summary == "本周完成了接口联调" }
        scrollTo("本周完成了接口联调")
    }
}
