package cn.draridex.jiyi

import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * What the notes-library tests share: a signed-in start whose records are put in through the
 * app's own HistoryRepository, and taps by text as a user makes them.
 */
internal class LibraryScreens(val compose: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>

    /** The app's start, a sign-up, and the activity rebuilt for the account as the app does it. */
    fun startSignedIn(): RecorderViewModel {
        scenario = AppHarness.launch()
        compose.waitForIdle()
        AppHarness.signIn()
        scenario.onActivity { switchIdentity(it) }
        compose.waitForIdle()
        return model()
    }

    /** The activity is destroyed at the end of a test, so nothing it runs outlives the test. */
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun model(): RecorderViewModel {
        var model: RecorderViewModel? = null
        scenario.onActivity { model = ViewModelProvider(it)[RecorderViewModel::class.java] }
        return model!!
    }

    /** A saved recording the way processing saves one: the repository's add with a result. */
    fun addRecord(
        model: RecorderViewModel,
        name: String,
        subtitle: String,
        summary: String,
        category: RecordingCategory,
        startedAt: Long,
        project: String = "",
        audioPath: String = "",
        speeches: List<Pair<String, String>> = listOf("说话人1" to "$summary。"),
        durationMs: Long = 60_000,
    ): HistoryRecord {
        val step = durationMs / speeches.size
        val result = RecordingResult(
            transcript = speeches.joinToString("\n") { (speaker, text) -> "$speaker：$text" },
            summary = summary,
            keyPoints = listOf("$subtitle 要点"),
            actionItems = emptyList(),
            mindMap = MindMapNode(subtitle, listOf(MindMapNode("$subtitle 分支"))),
            segments = speeches.mapIndexed { index, (speaker, text) -> TimedSpeech(index * step, (index + 1) * step, text, speaker) },
            subtitle = subtitle,
        )
        model.historyRepository.add(
            jobId = "job-$name", name = name, result = result, startedAt = startedAt, durationMs = durationMs,
            audioPath = audioPath, category = category, recipe = RecordingRecipe(project = project),
        )
        compose.waitForIdle()
        return model.historyRepository.records.value.first { it.name == name }
    }

    /** A short silent WAV in the recordings folder, where the app's recorder puts its files. */
    fun audioFile(name: String, seconds: Int = 4): File {
        val file = File(AppHarness.context.filesDir, "recordings/$name.wav").apply { parentFile!!.mkdirs() }
        val data = ByteArray(16_000 * 2 * seconds)
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data.size)
        }
        file.writeBytes(header.array() + data)
        return file
    }

    fun tab(title: Int) = click(AppHarness.text(title))

    /** The last clickable node showing the text: a dialog's or menu's button over the page's. */
    fun click(text: String) {
        waitFor(text)
        val node = compose.onAllNodes(hasText(text) and hasClickAction(), useUnmergedTree = false).onLast()
        // A control clipped at the edge of its list is scrolled into view first, as a finger would.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Scrolls the first list holding the text to it, then taps it. */
    fun clickScrolled(text: String) {
        compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(hasText(text)) }
        }
        click(text)
    }

    fun clickDescription(description: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription(description) and hasClickAction()).onLast().performClick()
        compose.waitForIdle()
    }

    fun waitFor(text: String, substring: Boolean = false) = waitUntil { shows(text, substring) }

    fun waitGone(text: String) = waitUntil { !shows(text) }

    /**
     * Main-thread work (effects, handlers) runs between the checks, as the looper would run it.
     * A timeout prints the screens' semantics to the test output.
     */
    fun waitUntil(condition: () -> Boolean) = try {
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    } catch (timeout: ComposeTimeoutException) {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(compose.onAllNodes(isRoot())[it].printToString(100)) }
        throw timeout
    }

    fun shows(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}
