package cn.draridex.jiyi

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServer
import stubs.server.StubState

/**
 * Account: register by phone with the code the stand-in issued after a wrong code is
 * refused, sign out and in, rename, end another device's session, read the usage page, and set the
 * summary template of a new project, which the next recording's upload carries.
 */
@RunWith(RobolectricTestRunner::class)
// A phone-sized height; the width stays at the default, since a wider window makes a dialog
// holding a text field never settle under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "h891dp")
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val phone = "13900139000"
    private val password = "secret-123"

    @Test fun registerSignInManageUsageAndTemplate() {
        AppHarness.launch()
        tap(R.string.nav_settings)
        tap(R.string.account_login_title)
        tap(R.string.account_login_title)
        tap(R.string.login_register)

        field(R.string.account_username_only).performTextReplacement("walker")
        field(R.string.account_phone).performTextReplacement(phone)
        tap(R.string.account_send_code)
        compose.waitUntil(10_000) { StubServer.lastCode(phone) != null }
        val code = StubServer.lastCode(phone)!!
        val wrong = if (code == "000000") "111111" else "000000"
        field(R.string.account_sms_code).performTextReplacement(wrong)
        field(R.string.account_password).performTextReplacement(password)
        field(R.string.account_confirm_password).performTextReplacement(password)
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tap(R.string.account_registration_create)
        waitForText(AppHarness.text(R.string.account_sms_invalid))
        tap(R.string.dialog_ok)
        assertEquals(null, AccountSession.read(AppHarness.context))

        compose.onNode(hasSetTextAction() and hasText(wrong)).performTextReplacement(code)
        tap(R.string.account_registration_create)
        waitForText(AppHarness.text(R.string.account_logout))
        assertEquals("walker", AccountSession.read(AppHarness.context)!!.getJSONObject("user").getString("username"))

        tap(R.string.account_logout)
        waitForText(AppHarness.text(R.string.login_register))
        assertEquals(null, AccountSession.read(AppHarness.context))
        field(R.string.account).performTextReplacement(phone)
        field(R.string.account_pwd).performTextReplacement(password)
        tap(R.string.account_login)
        waitForText(AppHarness.text(R.string.account_logout))

        compose.onNode(hasSetTextAction() and hasText("walker")).performTextReplacement("Walker 张")
        tap(R.string.account_save)
        waitFor { compose.onAllNodes(hasText("Walker 张") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Walker 张", AccountSession.read(AppHarness.context)!!.getJSONObject("user").getString("nickname"))

        // Another device signs in to the same account, through the app's own account client.
        runBlocking {
            AccountRepository(AppHarness.context).call("/login", "POST", JSONObject().put("username", "walker").put("password", password))
        }
        tap(R.string.account_sessions)
        waitForText(AppHarness.text(R.string.account_other_session))
        tap(R.string.account_revoke_others)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(AppHarness.text(R.string.account_other_session))).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasText(AppHarness.text(R.string.account_current_session))).assertExists()
        assertEquals(1, synchronized(StubServer.state) { StubServer.state.sessions.size })

        // Back to the account hub, then the usage page, which shows what the server counts.
        StubServer.state.remainingMinutes = 75
        back()
        back()
        tap(R.string.usage_title)
        waitForText(AppHarness.text(R.string.quota_remaining, 75, StubState.FREE_MINUTES))

        back()
        back()
        tap(R.string.settings_row_history_tools)
        tap(R.string.project_add)
        field(R.string.project_name).performTextReplacement("周会")
        tap(R.string.account_save)
        tap(SummaryTemplate.INTERVIEW.titleRes)
        compose.waitForIdle()
        assertEquals(RecordingRecipe("interview", "周会"), NotebookPreferences(AppHarness.context).recipe())

        // The next recording is queued with that recipe, and its upload carries the template.
        val audio = File(AppHarness.context.filesDir, "recordings").apply { mkdirs() }.resolve("周会.wav").apply { writeBytes(tone()) }
        val store = PendingRecordStore(AppHarness.context)
        store.add(audio, "周会")
        val item = store.load().single { it.path == audio.absolutePath }
        assertEquals("周会", item.recipe.project)
        val job = runBlocking {
            RecorderApi(AppHarness.context).upload(audio, item.transcriptionLanguage, true, true, "zh", item.customSubtitle, item.recipe)
        }
        val options = synchronized(StubServer.state) { StubServer.state.jobs.getValue(job.id).options }
        assertEquals("interview", options.getString("templateId"))
    }

    /** The password page posts the old and the new password; a right change signs the user out. */
    @Test fun changesThePassword() {
        AppHarness.launch()
        val user = AppHarness.signIn(phone, "orchard-1").getJSONObject("user")
        tap(R.string.nav_settings)
        // Settings' account row opens the account hub, whose own row opens the account page.
        repeat(2) { compose.onAllNodes(hasText(user.getString("nickname"), substring = true) and hasClickAction()).onFirst().performClick(); compose.waitForIdle() }
        tap(R.string.account_password_title)
        field(R.string.account_old_password).performTextReplacement("orchard-9")
        field(R.string.account_new_password).performTextReplacement("orchard-22")
        tap(R.string.account_save)
        waitForText(AppHarness.text(R.string.account_invalid))
        tap(R.string.dialog_ok)
        assertEquals(user.getString("nickname"), AccountSession.read(AppHarness.context)!!.getJSONObject("user").getString("nickname"))

        // The labels are placeholders, gone once typed in: the old password is the first field.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("orchard-1")
        tap(R.string.account_save)
        waitFor { AccountSession.read(AppHarness.context) == null }
        val login = { secret: String -> runCatching { runBlocking { AccountRepository(AppHarness.context).call("/login", "POST", JSONObject().put("username", phone).put("password", secret)) } } }
        assertEquals(AccountException::class, login("orchard-1").exceptionOrNull()!!::class)
        login("orchard-22").getOrThrow()
    }

    /** The glossary import splits like CSV, folds width, drops repeats and caps the list at 100. */
    @Test fun glossaryTermsRules() {
        val preview = previewTerms("会议纪要, \"发布, 日期\"；ＡＰＩ\n会议纪要\n\"说\"\"话\"\n一 二 三 四 五 六\n<tag>")
        assertEquals(listOf("会议纪要", "发布, 日期", "API", "说\"话"), preview.valid)
        assertEquals(listOf("一 二 三 四 五 六", "<tag>"), preview.invalid)
        assertEquals(1, preview.duplicates)
        // An unterminated quote accepts nothing.
        assertEquals(emptyList<String>(), previewTerms("术语, \"未闭合").valid)
        val many = previewTerms((1..130).joinToString(",") { "术语$it" })
        assertEquals(100, many.valid.size)
        assertEquals(30, many.overflow)
    }

    private fun tap(id: Int) {
        val target = hasText(AppHarness.text(id)) and hasClickAction() and isEnabled()
        // Rows of a lazy list exist only once scrolled into view.
        if (compose.onAllNodes(target).fetchSemanticsNodes().isEmpty()) {
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(target) }
            }
        }
        waitFor { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(target).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    private fun field(label: Int): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(AppHarness.text(label))).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasSetTextAction() and hasText(AppHarness.text(label))).onFirst()
    }

    private fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    private fun back() {
        androidx.test.espresso.Espresso.pressBack()
        compose.waitForIdle()
    }

    /** One second of a 440 Hz tone as 16 kHz mono 16-bit WAV. */
    private fun tone(): ByteArray {
        val samples = 16_000
        val data = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        data.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        data.put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { data.putShort((Math.sin(2 * Math.PI * 440 * it / 16_000) * 8_000).toInt().toShort()) }
        return data.array()
    }
}
