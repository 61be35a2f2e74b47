/*
 * Exercises a saved record's page, opened from the HISTORY tab through LibraryScreens, and checks
 * both the screen and the repository or store the page writes to. Most tests start from
 * openMeeting: it signs in, makes a one-second WAV that Robolectric's media player is told lasts a
 * minute, adds a two-speaker meeting and opens its page. Other tests add their own record shapes,
 * such as chapters, keywords or a pending audio file. Intents the page sends out, such as the
 * share chooser, are read from the application's shadow and are never started.
 */
package cn.draridex.jiyi

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A record opened from the HISTORY tab and worked on through its screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordTest {
    /**
     * Effects run on the main thread as on a device: the rule's default test dispatcher would
     * resume a screen's coroutine on the IO thread that finished its request.
     */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val screens = LibraryScreens(compose)

    @After fun close() = screens.close()
    private fun text(id: Int, vararg args: Any) = AppHarness.text(id, *args)
    /**
     * Set by openMeeting and read only by the sharing test, which compares the shared copy with it
     * byte for byte.
     */
    private lateinit var audio: File

    /** The weekly meeting, with two speakers and a minute of audio the media player knows. */
    private fun LibraryScreens.openMeeting(): RecorderViewModel {
        val model = startSignedIn()
        audio = audioFile("weekly", seconds = 1)
        // Robolectric's player shadow handles only sources it has been given info for. Here that
        // is a 60-second duration with no preparation delay, so the page shows a minute of audio
        // although the file holds one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // With the default durationMs of 60_000 and two speeches, addRecord gives each 30_000 ms:
        // segments run 0–30 s and 30–60 s, and the transcript has one line per speaker.
        addRecord(
            model, "周会", "周会纪要", "本周完成了接口联调", RecordingCategory.MEETING, System.currentTimeMillis(),
            audioPath = audio.path,
            speeches = listOf("说话人1" to "接口已经联调完成。", "说话人2" to "下周开始压测。"),
        )
        tab(R.string.nav_history)
        // The list card is found by its subtitle, and the page counts as open once its title
        // shows.
        click("周会纪要")
        waitFor(text(R.string.record_detail_title))
        return model
    }

    /** The record page's list (the playback transcript and the section rail are lists too). */
    private fun page() = compose.onAllNodes(hasScrollToIndexAction()).onFirst()

    private fun LibraryScreens.scrollTo(text: String) {
        // Matches by substring, since transcript lines carry their speaker prefix and translated
        // text carries its language tag; waitFor then confirms the text is there after the scroll.
        page().performScrollToNode(hasText(text, substring = true))
        waitFor(text, substring = true)
    }

    @Test fun readsThePageAndPlaysAndSeeks() = with(screens) {
        openMeeting()
        scrollTo("本周完成了接口联调")
        scrollTo("说话人2：下周开始压测。")
        // The page returns to its first item before the player's controls are used.
        page().performScrollToIndex(0)
        clickDescription(text(R.string.playback_play))
        // The play control turns into pause once playback has started.
        waitUntil { compose.onAllNodes(hasContentDescription(text(R.string.playback_pause))).fetchSemanticsNodes().isNotEmpty() }
        clickDescription(text(R.string.playback_forward_10))
        // After a ten-second skip the time that playbackTime formats for 10_000 ms shows, while
        // the total still reads the registered 60_000.
        waitFor(playbackTime(10_000))
        assertTrue(shows(playbackTime(60_000)))
    }

    /** A tab of the section rail brings its section to the top of the page, not the item above it. */
    @Test fun theSectionRailJumpsToTheSectionItNames() = with(screens) {
        openMeeting()
        // Scrolling the page brings up the section rail; the summary tab is waited for before it
        // is tapped.
        page().performTouchInput { swipeUp() }
        val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        val summary = text(R.string.summary)
        compose.waitUntil(10_000) { compose.onAllNodes(tab and hasText(summary)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tab and hasText(summary)).performClick()
        waitUntil {
            // The header's title sits in its card, below the list's top padding.
            val header = compose.onAllNodes(hasText(summary) and !tab and hasAnyAncestor(hasScrollToIndexAction()))
                .fetchSemanticsNodes().firstOrNull()
            // The header is the summary text that is not a tab and lies inside a list. Its top, in
            // pixels from the top of the page's list, must fall within 0 to 60, so the page landed
            // on the section itself and not short of it or past it.
            header != null && header.boundsInRoot.top - page().fetchSemanticsNode().boundsInRoot.top in 0f..60f
        }
    }

    @Test fun renamesItAndEditsTheSummaryThenRestoresTheOriginal() = with(screens) {
        val model = openMeeting()
        // The page was opened on the only record, and its id keeps lookups stable while its name
        // changes.
        val id = model.historyRepository.records.value.single().id
        fun record() = model.historyRepository.records.value.first { it.id == id }
        clickDescription(text(R.string.edit_filename))
        // The name field has the same description as the edit button; the IME action commits the
        // new name.
        compose.onNode(hasContentDescription(text(R.string.edit_filename)) and hasSetTextAction()).apply {
            performTextReplacement("周会（定稿）")
            performImeAction()
        }
        // The stored name is compared through recordingDisplayName, in the form the page shows.
        waitUntil { recordingDisplayName(record().name) == "周会（定稿）" }

        click(text(R.string.editor_title))
        click(text(R.string.editor_summary))
        compose.onNode(hasSetTextAction()).performTextReplacement("本周完成了联调和评审")
        click(text(R.string.review_save))
        waitUntil { record().result.summary == "本周完成了联调和评审" }
        scrollTo("本周完成了联调和评审")

        page().performScrollToIndex(0)
        click(text(R.string.editor_title))
        // The first tap asks, and the second hits the confirmation: click takes the last matching
        // node, which is the dialog's button over the page's.
        click(text(R.string.editor_restore_original))
        click(text(R.string.editor_restore_original))
        click(text(R.string.review_save))
        // Restoring brings back the summary the record was added with, so the original outlives
        // the edit.
        waitUntil { record().result.summary == "本周完成了接口联调" }
        scrollTo("本周完成了接口联调")
    }

    @Test fun renamesASpeaker() = with(screens) {
        val model = openMeeting()
        scrollTo("说话人2：下周开始压测。")
        // The speaker's name in the playing transcript is a link.
        compose.onAllNodes(hasClickAction() and hasParent(hasText("说话人2：下周开始压测。", substring = true))).onFirst().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("王工")
        click(text(R.string.speaker_name_save))
        // The rename rewrites the stored transcript line itself.
        waitUntil { model.historyRepository.records.value.single().result.transcript.contains("王工：下周开始压测。") }
        waitFor("王工：下周开始压测。", substring = true)
        // The segment check accepts any speaker value that ends in the new name.
        assertTrue(model.historyRepository.records.value.single().result.segments.any { it.speaker.endsWith("王工") })
    }

    @Test fun translatesExportsAWordFileToTheShareChooserAndOpensParameters() = with(screens) {
        val model = openMeeting()
        openMore()
        click(text(R.string.minutes_translate))
        // The language is typed into the dialog's field, and then the listed item is tapped; click
        // takes the last clickable node with that text.
        compose.onNode(hasSetTextAction()).performTextInput("English")
        click("English")
        // The record stores the target language as "en", and the page shows the summary with the
        // "[en] " prefix.
        waitUntil { model.historyRepository.records.value.single().minutesLanguage == "en" }
        scrollTo("[en] 本周完成了接口联调")

        scrollTo(text(R.string.export_word))
        click(text(R.string.export_word))
        // The second tap confirms the export.
        click(text(R.string.export_word))
        val application = AppHarness.context as android.app.Application
        // The chooser is started from the application context, so the application's shadow records
        // it.
        waitUntil { shadowOf(application).peekNextStartedActivity() != null }
        val chooser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", send.type)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("${AppHarness.context.packageName}.files", stream.authority)
        // The exported file is found under cache/exports by the URI's last segment; single() fails
        // if no file or several files match.
        val exported = File(AppHarness.context.cacheDir, "exports").walk().single { it.isFile && it.name == stream.lastPathSegment }
        assertEquals("docx", exported.extension)
        // A .docx file is a ZIP container, so its bytes begin with "PK".
        assertEquals("PK", String(exported.readBytes(), 0, 2))

        openMore()
        click(text(R.string.model_parameters_short))
        waitFor(text(R.string.parameters_title))
        // The parameters page describes the audio: the test WAV's header declares 16-bit PCM.
        waitFor("PCM S16LE")
    }

    @Test fun opensTheOverviewOfALongRecordingAndOneOfItsChapters() = with(screens) {
        val model = startSignedIn()
        // Builds a meeting chapter over startMs..endMs whose own result has a one-line transcript
        // of its summary.
        fun chapter(startMs: Long, endMs: Long, subtitle: String, summary: String, importance: RecordingImportance) =
            AutomaticRecordingChapter(startMs, endMs, ChapterKind.MEETING, importance, RecordingResult(
                transcript = "说话人1：$summary。", summary = summary, keyPoints = emptyList(), actionItems = emptyList(),
                mindMap = MindMapNode(subtitle), subtitle = subtitle,
            ))
        val hour = 3_600_000L
        // A three-hour recording with chapters at 0–1 h and 2–3 h, the second marked IMPORTANT;
        // the hour between them belongs to no chapter.
        val whole = RecordingResult(
            transcript = "说话人1：上午评审。\n说话人1：下午排期。", summary = "全天会议", keyPoints = emptyList(),
            actionItems = emptyList(), mindMap = MindMapNode("全天"),
            chapters = listOf(
                chapter(0, hour, "上午评审", "评审了需求", RecordingImportance.NORMAL),
                chapter(2 * hour, 3 * hour, "下午排期", "排定了上线日期", RecordingImportance.IMPORTANT),
            ),
        )
        // Added straight to the repository instead of through addRecord, so the chapters stay
        // exactly as built here.
        model.historyRepository.add("job-day", "全天会议.wav", whole, startedAt = System.currentTimeMillis(), durationMs = 3 * hour)
        tab(R.string.nav_history)
        click("全天会议")
        // A record with chapters opens on their overview before any page.
        waitFor(text(R.string.chapters_overview))
        waitFor("上午评审")
        // Sorted by importance, the afternoon comes first under its group.
        click(text(R.string.chapters_sort_importance))
        waitFor(text(R.string.chapters_important))
        // Opening a chapter shows a record page whose summary is that chapter's own.
        click("下午排期")
        waitFor(text(R.string.record_detail_title))
        scrollTo("排定了上线日期")
    }

    /** A keyword phrase wider than the page still gets a place in the record's keyword cloud. */
    @Test fun aKeywordWiderThanThePageStillShowsInTheCloud() = with(screens) {
        val model = startSignedIn()
        val phrase = "接口联调与压测计划的详细时间安排和人员分工以及风险预案"
        val result = RecordingResult(
            transcript = "说话人1：接口联调。", summary = "接口联调", keyPoints = emptyList(), actionItems = emptyList(),
            mindMap = MindMapNode("周会"), keywords = listOf("接口", phrase),
        )
        // The keywords are a short word and a phrase wider than the page.
        model.historyRepository.add("job-cloud", "周会.wav", result, startedAt = System.currentTimeMillis(), durationMs = 60_000)
        tab(R.string.nav_history)
        click("周会")
        waitFor(text(R.string.record_detail_title))
        // Reaching the phrase by scrolling shows that it was laid out in the cloud and not
        // dropped.
        scrollTo(phrase)
    }

    /**
     * No voiceprint runtime is listed for this build, so enrolment takes the code's own
     * unavailable path: the model is reported as still being prepared and nothing is enrolled.
     */
    @Test fun voiceprintEnrolmentReportsTheModelUnavailable() = with(screens) {
        // Android installs an app with a native library folder; Robolectric leaves it unset.
        AppHarness.context.applicationInfo.nativeLibraryDir = File(AppHarness.context.dataDir, "lib").path
        val model = openMeeting()
        openMore()
        click(text(R.string.voiceprint_settings))
        click("说话人1")
        compose.onNode(hasSetTextAction()).performTextInput("李工")
        // The save is where the missing model shows up, as a failure dialog with the failure text.
        click(text(R.string.voiceprint_save))
        waitFor(text(R.string.voiceprint_action_failed_title))
        waitFor(text(R.string.voiceprint_failed))
        // The failure is also recorded exactly once in RecorderFeedback, with the preparing
        // message as its detail.
        assertEquals(text(R.string.voiceprint_model_preparing), RecorderFeedback.failures.value.single().detail)
        assertTrue(model.voiceprints.library.value.profiles.isEmpty())
        // No model became ready during the attempt.
        assertTrue(VoiceprintModels.ready.value == null)
        click(text(R.string.close))
        waitGone(text(R.string.voiceprint_action_failed_title))
    }

    @Test fun sharesTheRecordingAudioFromItsListCard() = with(screens) {
        openMeeting()
        // Goes back from the page to the list, whose card has its own more menu.
        clickDescription(text(R.string.account_back))
        // Each card has a more button with the same description, so only the one inside the card
        // with this subtitle is taken.
        compose.onNode(hasContentDescription(text(R.string.recording_more_actions)) and hasAnyAncestor(hasText("周会纪要")))
            .performClick()
        click(text(R.string.recording_share_audio))
        val application = AppHarness.context as android.app.Application
        waitUntil { shadowOf(application).peekNextStartedActivity() != null }
        val send = shadowOf(application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        // The shared file is a copy under cache/exports/audio, found by the URI's last segment,
        // and its bytes must equal the recorded WAV's.
        val shared = File(AppHarness.context.cacheDir, "exports/audio").walk().single { it.isFile && it.name == stream.lastPathSegment }
        assertTrue(shared.readBytes().contentEquals(audio.readBytes()))
    }

    /** A recording not yet transcribed opens on its own page (pending-audio: route). */
    @Test fun opensAnUntranscribedRecordingAndRenamesIt() = with(screens) {
        val model = startSignedIn()
        val file = audioFile("standup", seconds = 1)
        // Queued in the pending store rather than the history repository, with honorAutoProcess
        // false; the page then shows it as not started.
        model.pendingStore.add(file, "晨会.wav", startedAt = System.currentTimeMillis(), durationMs = 1_000, honorAutoProcess = false)
        tab(R.string.nav_history)
        click("晨会")
        waitFor(text(R.string.transcription_not_started))
        waitFor(text(R.string.transcription_start))
        clickDescription(text(R.string.edit_filename))
        compose.onNode(hasContentDescription(text(R.string.edit_filename)) and hasSetTextAction()).apply {
            performTextReplacement("晨会（周一）")
            performImeAction()
        }
        // The rename keeps the extension: "晨会（周一）" is typed and "晨会（周一）.wav" is stored.
        waitUntil { model.pendingStore.load().single().name == "晨会（周一）.wav" }
        // The copies taken for the rename go once it is done.
        val folder = File(model.pendingStore.load().single().path).parentFile
        // Passes whether the backup folder is gone or empty; any file left in it fails the check.
        assertTrue(File(folder, ".rename-backups").walk().none { it.isFile })
        waitFor(text(R.string.transcription_not_started))
    }

    /** The header's more button: the one control of the page with neither text nor description. */
    private fun LibraryScreens.openMore() {
        // Goes back to the top so the header is laid out.
        page().performScrollToIndex(0)
        // Takes clickable direct children of a list that have neither text nor a content
        // description, and taps the first.
        compose.onAllNodes(hasClickAction() and hasParent(hasScrollToIndexAction()) and SemanticsMatcher("unlabelled") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }).onFirst().performClick()
        compose.waitForIdle()
    }
}
