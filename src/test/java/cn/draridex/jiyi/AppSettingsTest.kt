package cn.draridex.jiyi

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import stubs.server.StubServer
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Settings → general, about, complaints and diagnostics. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    /**
     * An empty rule, since the screen tests start the activity themselves through
     * AppHarness.launch and the others need none.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun switchesLanguageAndAppearance() {
        val scenario = AppHarness.launch()
        tab(R.string.nav_settings)
        // The app's region is "cn": the start already moved the launcher to the Simplified alias.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("LauncherSimplified"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias("LauncherSystem"))
        open(AppHarness.text(R.string.software_language))
        // Typing "Traditional" into the page's one text field comes before the click on the zh-TW
        // entry, which is found by its native name rather than by a translated label.
        compose.onNode(hasSetTextAction()).performTextInput("Traditional")
        compose.onNodeWithText(AppLanguages.nativeName("zh-TW")).performClick()
        compose.waitForIdle()
        // The activity starts again in the chosen language, on the same tab.
        val chosen = AppLanguage.wrap(AppHarness.context)
        // AppLanguage.wrap gives a context that resolves strings in the stored choice. Each id is
        // then checked three ways: its two texts differ, the new text is on screen, and no node
        // still shows the default text.
        for (id in listOf(R.string.nav_record, R.string.nav_history, R.string.nav_chat, R.string.nav_settings, R.string.settings_group_general)) {
            assertNotEquals(AppHarness.text(id), chosen.getString(id))
            compose.onAllNodesWithText(chosen.getString(id)).onFirst().assertExists()
            assertTrue(compose.onAllNodesWithText(AppHarness.text(id)).fetchSemanticsNodes().isEmpty())
        }
        // One node must carry both the translated row title and the chosen language's native name.
        compose.onNode(hasText(chosen.getString(R.string.software_language)) and hasText(AppLanguages.nativeName("zh-TW"))).assertExists()
        // Region beats language (LauncherLanguage.aliasFor): the Simplified alias stays the enabled one.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("LauncherSimplified"))
        // Accepts either the disabled or the default state; only an enabled Traditional alias
        // fails.
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("LauncherTraditional"))

        // The screen is now in zh-TW, so rows are looked up through chosen rather than through
        // AppHarness.text.
        open(chosen.getString(R.string.appearance_mode))
        compose.onNodeWithText(chosen.getString(R.string.appearance_dark)).performClick()
        compose.waitForIdle()
        assertTrue(RecorderDarkMode)
        // A dark choice must also leave the status bar not styled for a light background.
        scenario.onActivity { activity ->
            assertTrue(!WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
        }
        scenario.close()
    }

    @Test fun aboutShowsTheServiceHealthyAndOffersAnOptionalUpdate() {
        val scenario = AppHarness.launch()
        // The stand-in's manifest now announces a newer release that this build may skip.
        StubServer.state.releaseVersionName = "1.1.31"
        StubServer.state.releaseVersionCode = BuildConfig.VERSION_CODE + 1
        tab(R.string.nav_settings)
        open(AppHarness.text(R.string.service_and_version))
        compose.onNodeWithText(AppHarness.text(R.string.service_online)).assertExists()
        compose.onNodeWithText(AppHarness.text(R.string.update_check)).performClick()
        val offer = AppHarness.text(R.string.update_found_title, "1.1.31")
        // The check goes over the network, so the test waits up to 10 s for the offer title
        // formatted with the announced version name.
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(offer).fetchSemanticsNodes().isNotEmpty() }
        // The optional offer is dismissed with the platform's Cancel text, and the dialog must
        // then be gone.
        compose.onNodeWithText(AppHarness.context.getString(android.R.string.cancel)).performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText(offer).fetchSemanticsNodes().isEmpty())
        scenario.close()
    }

    @Test fun aReleaseBelowTheMinimumBlocksTheApp() {
        val scenario = AppHarness.launch()
        StubServer.state.releaseVersionName = "1.2.0"
        StubServer.state.releaseVersionCode = BuildConfig.VERSION_CODE + 5
        // A minimum one code above this build makes the installed build too old, which turns the
        // same offer into a required update with an exit button.
        StubServer.state.minimumVersionCode = BuildConfig.VERSION_CODE + 1
        tab(R.string.nav_settings)
        open(AppHarness.text(R.string.service_and_version))
        compose.onNodeWithText(AppHarness.text(R.string.update_check)).performClick()
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(AppHarness.text(R.string.update_required_title)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(AppHarness.text(R.string.update_found_title, "1.2.0")).assertExists()
        compose.onNodeWithText(AppHarness.text(R.string.update_exit_app)).assertExists()
        // No way to put it off: the optional offer's cancel is not there.
        assertTrue(compose.onAllNodesWithText(AppHarness.context.getString(android.R.string.cancel)).fetchSemanticsNodes().isEmpty())
        scenario.close()
    }

    @Test fun releaseLinksMustBeHttpsOnTheDownloadHost() {
        val good = AppRelease("1.2.0", 96, 1, "https://app.vendor.example/downloads/jiyi-1.2.0.apk", "")
        // The baseline link passes for host app.vendor.example. Each case below changes only the
        // url and must fail.
        good.validate("app.vendor.example")
        // Each link breaks one rule: plain http, another host, an explicit port, a path outside
        // /downloads/, a .. segment, a file that isn't .apk, or a user part before the host.
        for (url in listOf(
            "http://app.vendor.example/downloads/jiyi-1.2.0.apk",
            "https://other.example/downloads/jiyi-1.2.0.apk",
            "https://app.vendor.example:8443/downloads/jiyi-1.2.0.apk",
            "https://app.vendor.example/files/jiyi-1.2.0.apk",
            "https://app.vendor.example/downloads/../jiyi-1.2.0.apk",
            "https://app.vendor.example/downloads/jiyi-1.2.0.zip",
            "https://user@app.vendor.example/downloads/jiyi-1.2.0.apk",
        )) {
            assertTrue(url, runCatching { good.copy(url = url).validate("app.vendor.example") }.isFailure)
        }
        // An empty expected host rejects even the good link.
        assertTrue(runCatching { good.validate("") }.isFailure)
        // Raising minimumCode to 97, above the 96 the release was built with, must fail
        // validation.
        assertTrue(runCatching { good.copy(minimumCode = 97).validate("app.vendor.example") }.isFailure)
        // Traced for an installed code of 94: a minimum of 95 is above it, so the update is
        // mandatory; the baseline is not mandatory at 94 yet is still available.
        assertTrue(good.copy(minimumCode = 95).mandatory(94) && !good.mandatory(94) && good.available(94))
    }

    @Test fun refusesAComplaintWithoutDescriptionThenSendsIt() {
        val scenario = AppHarness.launch()
        AppHarness.signIn()
        tab(R.string.nav_settings)
        open(AppHarness.text(R.string.settings_row_complaint_report))
        // Only the contact is filled, so the first submit must show the description error and send
        // nothing.
        compose.onNode(hasSetTextAction() and hasText(AppHarness.text(R.string.complaint_contact_label))).performTextInput("13800138000")
        submit(R.string.complaint_submit)
        compose.onNodeWithText(AppHarness.text(R.string.complaint_error_description)).assertExists()
        assertTrue(StubServer.state.complaints.isEmpty())
        compose.onNode(hasSetTextAction() and hasText(AppHarness.text(R.string.complaint_description_label))).performTextInput("A shared note quotes my phone number.")
        submit(R.string.complaint_submit)
        // Sending is asynchronous, so the test polls the server's list. single() then shows that
        // exactly one complaint arrived, with the description typed on the second try.
        compose.waitUntil(timeoutMillis = 10_000) { StubServer.state.complaints.isNotEmpty() }
        assertEquals("A shared note quotes my phone number.", StubServer.state.complaints.single().body.getString("description"))
        scenario.close()
    }

    @Test fun sendsDiagnosticFeedback() {
        val scenario = AppHarness.launch()
        AppHarness.signIn()
        tab(R.string.nav_settings)
        open(AppHarness.text(R.string.settings_row_diagnostics))
        // onNode demands exactly one match, so the page must have a single text field.
        compose.onNode(hasSetTextAction()).performTextInput("Sync stops after the second note.")
        submit(R.string.diagnostic_send)
        compose.waitUntil(timeoutMillis = 10_000) { StubServer.state.diagnostics.isNotEmpty() }
        // The server keeps diagnostics in a map; single() over its values checks that exactly one
        // report arrived.
        val sent = StubServer.state.diagnostics.values.single()
        assertEquals("Sync stops after the second note.", sent.getString("description"))
        scenario.close()
    }

    @Test fun startUpGivesRecordsFromBeforeTheUpgradeASubtitleAndPersonalities() {
        val scenario = AppHarness.launch()
        AppHarness.signIn()
        val transcript = "说话人1：Quarterly review of the greenhouse budget and the seed order."
        val history = HistoryRepository(AppHarness.context)
        // Stored with an empty second field, the subtitle that the upgrade is expected to fill in.
        history.add("job-old", "Old meeting", RecordingResult(transcript, "", emptyList(), emptyList(), MindMapNode("")))
        // The sign-in's own start-up may have run already; before the upgrade there was no migration list.
        compose.waitForIdle()
        // Removing this account's marker key makes the record look older than the subtitle
        // upgrade. commit writes it synchronously, before the restart below reads it.
        AppHarness.context.getSharedPreferences("recorder-history-${history.accountOwner}", 0).edit().remove("subtitle-migration-v1").commit()
        // A sign-in starts the screen again; the new view model's start-up work runs the migrations.
        scenario.onActivity { switchIdentity(it) }
        compose.waitForIdle()
        waitForStartUpWork { HistoryRepository(AppHarness.context).records.value.single().result.subtitle.isNotBlank() }
        // The personality upgrade takes the language from the speaker label (speaker-label-languages.json), not the app's English.
        waitForStartUpWork { HistoryRepository(AppHarness.context).personalityMigrationPending().isEmpty() }
        // The transcript has one line from 说话人1, and its analysis must begin 发言 1 次.
        assertTrue(HistoryRepository(AppHarness.context).records.value.single().result.speakerPersonalities.single().analysis.startsWith("发言 1 次"))
        // A record made after the upgrade is left alone at the next start.
        HistoryRepository(AppHarness.context).add("job-new", "New meeting", RecordingResult(transcript, "", emptyList(), emptyList(), MindMapNode("")))
        scenario.onActivity { switchIdentity(it) }
        compose.waitForIdle()
        // After the second start nothing is pending, and the record added after the upgrade keeps
        // its empty subtitle.
        assertTrue(HistoryRepository(AppHarness.context).subtitleMigrationPending().isEmpty())
        assertEquals("", HistoryRepository(AppHarness.context).records.value.first { it.name == "New meeting" }.result.subtitle)
        scenario.close()
    }

    @Test fun launcherAliasFollowsRegionThenLanguage() {
        // Region decides first and ignores case: cn or CN gives Simplified whatever the language,
        // and global gives International even for zh-CN.
        assertEquals("LauncherSimplified", LauncherLanguage.aliasFor("en", "cn"))
        assertEquals("LauncherSimplified", LauncherLanguage.aliasFor("", "CN"))
        assertEquals("LauncherInternational", LauncherLanguage.aliasFor("zh-CN", "global"))
        // With neither a language nor a region, the system alias is used.
        assertEquals("LauncherSystem", LauncherLanguage.aliasFor("", ""))
        assertEquals("LauncherSimplified", LauncherLanguage.aliasFor("zh-CN", ""))
        // A language list written with an underscore, "zh_TW,en", still gives Traditional. A
        // language that isn't Chinese, such as fr, gives International.
        assertEquals("LauncherTraditional", LauncherLanguage.aliasFor("zh_TW,en", ""))
        assertEquals("LauncherInternational", LauncherLanguage.aliasFor("fr", ""))
    }

    /** The two upgrades change the same record; the one that finds it changed tries again 30 s later on the main clock, moved on here. */
    private fun waitForStartUpWork(condition: () -> Boolean) {
        // The deadline is wall-clock time, while each pass moves Robolectric's main looper on by
        // one second, so a 30 s retry delay is reached after about 30 passes.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition still not satisfied after 20 s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // A short real sleep gives background threads time to finish between passes.
            Thread.sleep(20)
        }
    }

    private fun submit(label: Int) {
        // The button is scrolled into view first, so the click lands on a displayed node.
        compose.onNodeWithText(AppHarness.text(label)).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Scrolls the settings list to the row with this text and taps it. */
    private fun open(text: String) {
        // The first scrollable container is taken to be the settings list; performScrollToNode
        // fails if no row matches the text.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        compose.onAllNodesWithText(text).onFirst().performClick()
        compose.waitForIdle()
    }

    /**
     * Returns the PackageManager's enabled state for an alias under the app's package, such as
     * cn.draridex.jiyi.LauncherSimplified.
     */
    private fun alias(name: String) =
        AppHarness.context.packageManager.getComponentEnabledSetting(ComponentName(AppHarness.context, "cn.draridex.jiyi.$name"))

    private fun tab(title: Int) {
        compose.onAllNodesWithText(AppHarness.text(title)).onFirst().performClick()
        compose.waitForIdle()
    }
}
