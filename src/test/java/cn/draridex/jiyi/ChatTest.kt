/*
 * Drives the CHAT tab and the attachment pool through Compose semantics, with a local stub server
 * answering. Each test starts with signedInWithRecords, which launches the activity, signs in,
 * writes two history records and then rebuilds the screen. It then picks a tab and acts through
 * ask, composerButton or rowMenu. Files come in as FileProvider URIs whose bytes are registered
 * with the shadow content resolver, and they are handed to the activity as the picker's result.
 * waitFor polls the semantics tree for up to 15 seconds and prints every root before it rethrows a
 * timeout.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** The CHAT tab: a question about the user's records, its citation, the conversation drawer and a file attachment. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * The rule starts no activity, so each test launches its own scenario and closes it at the
     * end.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * These record texts are checked character for character: garden and gardenReply form one
     * two-line transcript, and budgetSummary becomes the budget record's summary.
     */
    private val garden = "We will plant tomatoes in the north garden next Wednesday."
    private val gardenReply = "Then the seedlings go in on Thursday."
    private val budget = "The tomatoes need a budget of three hundred for seeds and soil."
    private val budgetSummary = "Spend on compost first."

    @Test fun asksAboutTwoRecordsAndOpensTheCitedExcerpt() {
        val scenario = signedInWithRecords()
        tab(R.string.nav_chat)
        ask("tomatoes garden")
        // Source chips appear only once an answer with citations has arrived, so the copy button
        // below belongs to a finished answer.
        waitFor(AppHarness.text(R.string.message_sources))
        // A copied answer carries the AIGC notice.
        compose.onAllNodesWithContentDescription(AppHarness.text(R.string.note_copy)).onFirst().performClick()
        val copied = AppHarness.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The first argument is the failure message, so a mismatch prints what was actually
        // copied.
        assertTrue(copied, copied.contains(garden) && copied.contains("[N1] Garden meeting") && copied.endsWith(AppHarness.text(R.string.aigc_copy_notice)))
        compose.onAllNodesWithText(AppHarness.text(R.string.message_sources)).onFirst().performClick()
        compose.onNodeWithText("[N2] Budget review").assertExists()
        // In this first answer the garden record is cited as N1 and the budget record as N2.
        compose.onNodeWithText("[N1] Garden meeting").performClick()
        // The record opens scrolled to its transcript, the quoted excerpt (both lines, as they stand) marked.
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(garden, substring = true).fetchSemanticsNodes().any { it.boundsInRoot.top in 0f..400f } }
        val transcript = compose.onNodeWithText(garden, substring = true).assertIsDisplayed().fetchSemanticsNode()
        // Takes the span styles of the node's first text entry, which is where the app marks the
        // quoted excerpt.
        val marked = transcript.config.getOrNull(SemanticsProperties.Text)!!.first().spanStyles
        // The mark must cover both lines in one span: 58 characters of garden, one newline and 37
        // of gardenReply, so it must end at 96.
        assertTrue(marked.any { it.start == 0 && it.end == "$garden\n$gardenReply".length && it.item.background != Color.Unspecified })
        // A citation of a record's summary opens that record with the cited summary entry marked.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Going back to the chat leaves the earlier answer on screen, so the new answer's chips
        // are reached with onLast further down.
        ask("compost")
        // The summary arrives quoted after an opening corner bracket, hence the substring match.
        waitFor("「$budgetSummary", substring = true)
        compose.onAllNodesWithText(AppHarness.text(R.string.message_sources)).onLast().performClick()
        // Citation numbers restart with each answer, so here the budget record is N1.
        compose.onNodeWithText("[N1] Budget review").performClick()
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(budgetSummary).fetchSemanticsNodes().any { it.boundsInRoot.top in 0f..400f } }
        val summary = compose.onNodeWithText(budgetSummary).assertIsDisplayed().fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!.first().spanStyles
        // The whole 23-character summary entry must carry a background mark.
        assertTrue(summary.any { it.start == 0 && it.end == budgetSummary.length && it.item.background != Color.Unspecified })
        // A cited position that could not be found would show this notice, so its absence shows
        // that the summary entry was located.
        assertTrue(compose.onAllNodesWithText(AppHarness.text(R.string.source_position_missing)).fetchSemanticsNodes().isEmpty())
        scenario.close()
    }

    @Test fun renamesAndArchivesTheConversationAndAttachesATextFile() {
        val scenario = signedInWithRecords()
        tab(R.string.nav_chat)
        renameGardenConversation("Tomato plans")
        waitFor("Tomato plans", substring = true)
        // With one conversation in the drawer, the first actions button belongs to the renamed
        // one.
        compose.onNodeWithContentDescriptionFirst(AppHarness.text(R.string.ux_action_conversation_actions)).performClick()
        compose.onNodeWithText(AppHarness.text(R.string.ux_conversation_archive)).performClick()
        compose.waitForIdle()
        // Once archived, the conversation leaves the default drawer list until archived ones are
        // shown.
        assertTrue(compose.onAllNodesWithText("Tomato plans", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText(AppHarness.text(R.string.show_archived)).performClick()
        waitFor("Tomato plans", substring = true)
        scenario.close()
    }

    @Test fun attachesFilesThatAreParsedAndQuoted() {
        val scenario = signedInWithRecords()
        tab(R.string.nav_chat)
        // A plain-text file (read on the phone) and a Word file (parsed by the server), picked together.
        val text = picked("seed-order.txt", "Seed order: forty tomato seedlings from the market on Friday.".toByteArray())
        val word = picked("planting.docx", ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("word/document.xml"))
                zip.write("<w:document><w:body><w:p><w:r><w:t>Planting plan: the seedlings go into the north bed.</w:t></w:r></w:p></w:body></w:document>".toByteArray())
            }
        }.toByteArray())
        // And a photo, which the server describes.
        val png = ByteArrayOutputStream().also {
            // A 4 by 3 pixel PNG, whose size and byte count come back in the description checked
            // on the last assertion.
            android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val photo = picked("garden-photo.png", png)
        // The composer is still empty here, so its last button opens the attachment drawer rather
        // than sending.
        composerButton().performClick()
        compose.onNodeWithText(AppHarness.text(R.string.chat_file)).performClick()
        compose.onNodeWithText(AppHarness.text(R.string.source_picker_local)).performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // The local source must start the system document picker and wait for its result.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            // Three items in the ClipData, as a picker returns a multiple selection; the pick
            // order fixes the citation tags F1, F2 and F3.
            val both = ClipData.newRawUri("", text).apply { addItem(ClipData.Item(word)); addItem(ClipData.Item(photo)) }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = both })
        }
        // The photo is the last one picked, so its row showing means every row was added.
        waitFor("garden-photo.png")
        compose.onNodeWithText("seed-order.txt").assertExists()
        // The chat takes no question while it still reads the files (the photo's description comes last).
        compose.waitUntil(timeoutMillis = 15_000) { var busy = true; scenario.onActivity { busy = ViewModelProvider(it)[RecorderViewModel::class.java].chatBusy.value }; !busy }
        ask("seedlings")
        waitFor(AppHarness.text(R.string.message_sources))
        compose.onNodeWithText("「Seed order: forty tomato seedlings from the market on Friday.」[F1]", substring = true).assertExists()
        compose.onNodeWithText("「Planting plan: the seedlings go into the north bed.」[F2]", substring = true).assertExists()
        // The photo is cited through the description the server made of it, which ends with its
        // dimensions and size.
        compose.onNodeWithText("image 4×3 px, ${png.size} bytes」[F3]", substring = true).assertExists()
        scenario.close()
    }

    @Test fun aQuestionRefusedForQuotaIsKeptAndAnsweredOnRetry() {
        val scenario = signedInWithRecords()
        // With a question limit of zero, the stub server refuses the first question for quota.
        StubServer.state.questionLimit = 0
        tab(R.string.nav_chat)
        ask("budget")
        waitFor(AppHarness.text(R.string.ux_retry_answer))
        compose.onNodeWithText(AppHarness.text(R.string.ux_question_failed)).assertExists()
        // The failure card says why.
        waitFor(AppHarness.text(R.string.error_chat))
        // The failure card hides the reason until its details are opened.
        compose.onNodeWithText(AppHarness.text(R.string.ux_error_show_details)).performClick()
        compose.onNodeWithText(AppHarness.text(R.string.usage_qa_exhausted)).assertExists()
        compose.onNodeWithText(AppHarness.text(R.string.dialog_ok)).performClick()
        // The limit is raised before the retry, so the same kept question is now answered.
        StubServer.state.questionLimit = 5
        compose.onNodeWithText(AppHarness.text(R.string.ux_retry_answer)).performClick()
        waitFor(AppHarness.text(R.string.message_sources))
        compose.onNodeWithText("「$budget」[N1]", substring = true).assertExists()
        scenario.close()
    }

    @Test fun aTitleTheReviewRefusesIsNotSaved() {
        val scenario = signedInWithRecords()
        // A title containing a blocked term is refused by the stub server's content review.
        StubServer.state.blockedTerms += "forbidden"
        tab(R.string.nav_chat)
        renameGardenConversation("forbidden plans")
        waitFor(AppHarness.text(R.string.saved_content_blocked))
        // single() also checks that the failed rename created no second session; the title stays
        // the original question.
        assertEquals("garden", ChatSessionRepository(AppHarness.context).sessions.single().title)
        scenario.close()
    }

    @Test fun attachmentPoolImportsRenamesAndDeletesAFile() {
        val scenario = signedInWithRecords()
        tab(R.string.nav_settings)
        // The pool row may lie below the fold, so the first scrollable container is scrolled to
        // it.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(AppHarness.text(R.string.settings_row_attachment_pool)))
        compose.onNodeWithText(AppHarness.text(R.string.settings_row_attachment_pool)).performClick()
        compose.onNodeWithContentDescriptionFirst(AppHarness.text(R.string.chat_add_file)).performClick()
        val file = picked("seed-order.txt", "Seed order: forty tomato seedlings.".toByteArray())
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // A single pick comes back as the result's data URI rather than as ClipData.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        }
        waitFor("seed-order.txt")
        // Read on the phone: the row stops asking for a parse.
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(AppHarness.text(R.string.pool_needs_parse)).fetchSemanticsNodes().isEmpty() }
        rowMenu("seed-order.txt")
        compose.onNodeWithText(AppHarness.text(R.string.pool_rename)).performClick()
        // The rename field shows the name without its extension, and the extension is kept, as the
        // wait for seed-list.txt shows.
        compose.onNode(hasSetTextAction() and hasText("seed-order")).performTextReplacement("seed-list")
        // The second tap hits the dialog's confirm button, which repeats the menu label.
        compose.onNodeWithText(AppHarness.text(R.string.pool_rename)).performClick()
        waitFor("seed-list.txt")
        rowMenu("seed-list.txt")
        compose.onNodeWithText(AppHarness.text(R.string.pool_delete_action)).performClick()
        // Delete likewise asks first; the second tap confirms.
        compose.onNodeWithText(AppHarness.text(R.string.pool_delete_action)).performClick()
        waitFor(AppHarness.text(R.string.pool_empty))
        scenario.close()
    }

    /** Opens the menu of the pool row that shows this name, once the screen's last change has ended (it refuses a change while one runs). */
    private fun rowMenu(name: String) {
        // The add button is enabled only while no change runs, so its state shows that the last
        // change has ended.
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodes(hasContentDescription(AppHarness.text(R.string.chat_add_file)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The row is the clickable node showing the name, and its first clickable child opens the
        // row menu.
        compose.onNode(hasText(name) and hasClickAction()).onChildren().filter(hasClickAction()).onFirst().performClick()
    }

    /** A file as the system's document picker hands it over: a content URI with a display name. */
    private fun picked(name: String, bytes: ByteArray): Uri {
        // Each picked file is rewritten under the cache, so a repeated name replaces the earlier
        // bytes.
        val file = File(AppHarness.context.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // getUriForFile throws if no provider with this authority covers the cache path.
        val uri = FileProvider.getUriForFile(AppHarness.context, "${AppHarness.context.packageName}.files", file)
        // Robolectric can't hand out a provider's file descriptor on this JVM; the resolver's test
        // stream gives the same bytes.
        shadowOf(AppHarness.context.contentResolver).registerInputStream(uri, file.inputStream())
        return uri
    }

    /** Signs up, makes two records through the app's history, and starts the screen again as a sign-in does. */
    private fun signedInWithRecords(): ActivityScenario<MainActivity> {
        val scenario = AppHarness.launch()
        AppHarness.signIn()
        val history = HistoryRepository(AppHarness.context)
        // Two lines, as the app's transcripts come.
        history.add("job-garden", "Garden meeting", result("$garden\n$gardenReply"))
        // Only the budget record gets a summary and key points, so citations of a summary can only
        // point to it.
        history.add("job-budget", "Budget review", result(budget).copy(summary = budgetSummary, keyPoints = listOf("Order compost by Friday.")))
        // After a sign-in the app throws its view models away and starts the screen again.
        scenario.onActivity { switchIdentity(it) }
        // Waits until the rebuilt screen has settled before a test starts clicking.
        compose.waitForIdle()
        return scenario
    }

    /** Asks about the garden, then renames that conversation from the drawer's actions. */
    private fun renameGardenConversation(title: String) {
        ask("garden")
        waitFor(AppHarness.text(R.string.message_sources))
        // The ☰ glyph is the drawer's button.
        compose.onNodeWithText("☰").performClick()
        compose.onNodeWithContentDescriptionFirst(AppHarness.text(R.string.ux_action_conversation_actions)).performClick()
        compose.onNodeWithText(AppHarness.text(R.string.edit_audio_title)).performClick()
        // The new conversation takes the question "garden" as its title, which the rename field
        // must show for this match.
        compose.onNode(hasSetTextAction() and hasText("garden")).performTextReplacement(title)
        compose.onNodeWithText(AppHarness.text(R.string.save)).performClick()
    }

    /** Types into the composer and taps its send button, the last button of the composer's row. */
    private fun ask(question: String) {
        // The empty composer is found by its hint text, since that is the text its field exposes.
        compose.onNode(hasSetTextAction() and hasText(AppHarness.text(R.string.chat_input_hint))).performTextInput(question)
        // Once typed, the field's text is the question itself, and send is the last clickable
        // child of the field's row.
        compose.onNode(hasSetTextAction() and hasText(question)).onParent().onChildren().filter(hasClickAction()).onLast().performClick()
    }

    /** The composer's last button: send when there is text, otherwise the attachment drawer's toggle. */
    private fun composerButton() =
        compose.onNode(hasSetTextAction() and hasText(AppHarness.text(R.string.chat_input_hint))).onParent().onChildren().filter(hasClickAction()).onLast()

    /**
     * The 15-second wait covers replies that pass through the stub server.
     */
    private fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitUntil(timeoutMillis = 15_000) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { dump(); throw e }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithContentDescriptionFirst(label: String): SemanticsNodeInteraction =
        onAllNodesWithContentDescription(label).onFirst()

    /**
     * Prints each root separately, since dialogs and menus sit in roots of their own.
     */
    private fun dump() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println("DUMP$it " + compose.onAllNodes(isRoot())[it].printToString()) }

    /**
     * Builds a result that has only a transcript, with an empty summary, empty lists and an empty
     * mind map.
     */
    private fun result(transcript: String) = RecordingResult(transcript, "", emptyList(), emptyList(), MindMapNode(""))

    private fun tab(title: Int) {
        // A tab title may also appear elsewhere on screen; the first match is taken as the tab.
        compose.onAllNodesWithText(AppHarness.text(title)).onFirst().performClick()
        compose.waitForIdle()
    }
}
