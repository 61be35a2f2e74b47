package cn.draridex.jiyi

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServer

/**
 * The stand-in server: the app started with it running finds its service up on the About
 * page, and each of the app's clients gets an answer from it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class StandInServerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aboutPageSaysTheServiceIsUp() {
        AppHarness.launch()
        tap(R.string.nav_settings)
        tap(R.string.service_and_version)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(AppHarness.text(R.string.service_online))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun eachClientReachesTheStandIn() = runBlocking {
        AppHarness.launch()
        val session = AppHarness.signIn()
        val context = AppHarness.context

        // Account API
        val me = AccountRepository(context).call("/me").getJSONObject("user")
        assertEquals(session.getJSONObject("user").getString("id"), me.getString("id"))

        // Recorder API: a chat attachment is parsed from the file sent.
        val notes = File(context.cacheDir, "周会.txt").apply { writeText("周一例会：确定发布日期。") }
        val attachment = RecorderApi(context).uploadChatAttachment(notes, notes.name)
        assertEquals(notes.name, synchronized(StubServer.state) { StubServer.state.attachments.getValue(attachment.getString("id")).name })

        // Cloud sync: the account's manifest, empty before anything is synced.
        val manifest = CloudSyncRepository(context).call("/mobile/manifests")
        assertNotNull(manifest.optJSONArray("records"))

        // Note questions go through NoteQaClient.
        val answer = RecorderApi(context).chat("这周开了哪些会？", emptyList(), emptyList(), "zh")
        assertEquals("assistant", answer.role)
        assertTrue(answer.content.isNotBlank())
        assertEquals(1, synchronized(StubServer.state) { StubServer.state.questionsUsed(me.getString("id")) })

        // Live captions over the WebSocket: two seconds of tone come back as a caption.
        val statuses = LinkedBlockingQueue<String>()
        val segments = LinkedBlockingQueue<LiveSegment>()
        val live = LiveCaptionClient(context, LiveCaptionOptions(true, "auto", ""), null, { statuses.add(it) }, { segments.add(it) })
        while (statuses.poll(10, TimeUnit.SECONDS).also { assertNotNull(it) } != "listening") Unit
        live.offer(tone(2_000), 0)
        assertTrue(segments.poll(10, TimeUnit.SECONDS)!!.text.isNotBlank())
        live.stop()
        while (statuses.poll(10, TimeUnit.SECONDS).also { assertNotNull(it) } != "complete") Unit
    }

    private fun tap(id: Int) {
        val target = hasText(AppHarness.text(id)) and hasClickAction() and isEnabled()
        // Rows of a lazy list exist only once scrolled into view.
        compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(target) }
        }
        compose.waitUntil(10_000) { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(target).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** A 440 Hz tone as 16 kHz mono 16-bit PCM. */
    private fun tone(ms: Int): ByteArray {
        val samples = 16 * ms
        val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples) { data.putShort((Math.sin(2 * Math.PI * 440 * it / 16_000) * 8_000).toInt().toShort()) }
        return data.array()
    }
}
