package cn.draridex.jiyi

import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** Notes kept in the cloud: synced, lost with the app's data, and back from the cloud after signing in again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CloudSyncTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context get() = AppHarness.context
    private fun text(id: Int, vararg args: Any) = AppHarness.text(id, *args)
    private fun shown(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) {
        TestMedia.idle()
        condition()
    }

    private val jobs get() = context.getSystemService(JobScheduler::class.java)!!
    private val syncService get() = ComponentName(context, CloudSyncJobService::class.java)

    @Test fun syncsTwoNotesAndGetsThemBackAfterTheAppDataIsCleared() {
        val scenario = AppHarness.launch()
        val account = AppHarness.signIn()
        scenario.onActivity { switchIdentity(it) }
        compose.waitForIdle()
        val history = HistoryRepository(context)
        history.add("job-weekly", "周会纪要.mp3", result("周会：确认了发布日期。"))
        history.add("job-client", "客户回访.mp3", result("客户希望下月试用新版本。"))
        // Each change asks for a sync job soon after.
        assertTrue(jobs.allPendingJobs.any { it.service == syncService && it.minLatencyMillis == 500L })

        openSettingsPage(R.string.settings_row_cloud_sync)
        compose.onNodeWithText(text(R.string.cloud_sync_refresh)).performClick()
        waitFor { shown(text(R.string.cloud_sync_complete, 2, 0)) }
        val userId = account.getJSONObject("user").getString("id")
        assertEquals(2, StubServer.state.records.getValue(userId).size)
        // A successful sync leaves the periodic job in place.
        assertTrue(jobs.allPendingJobs.any { it.service == syncService && it.isPeriodic })
        // The policy link opens the sync policy page.
        compose.onNodeWithText(text(R.string.cloud_sync_policy)).performClick()
        scenario.onActivity {
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(AppRegionConfig.syncPolicyUrl, opened.dataString)
        }

        // The user clears the app's data: the notes and the session are gone.
        scenario.close()
        clearAppData()
        val fresh = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        assertTrue(HistoryRepository(context).allRecords().isEmpty())

        // Signing in again syncs at the app's start and brings both notes back.
        logIn(account.getJSONObject("user").getString("username"))
        fresh.onActivity { switchIdentity(it) }
        waitFor { HistoryRepository(context).allRecords().size == 2 }
        compose.onAllNodesWithText(text(R.string.nav_history)).onFirst().performClick()
        // The list shows each note by its minutes.
        waitFor { shown("周会：确认了发布日期。") && shown("客户希望下月试用新版本。") }
    }

    private fun result(transcript: String) =
        RecordingResult("说话人1：$transcript", transcript, listOf(transcript), emptyList(), MindMapNode(transcript))

    private fun openSettingsPage(row: Int) {
        compose.onAllNodesWithText(text(R.string.nav_settings)).onFirst().performClick()
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("notes-storage")
        compose.onNodeWithText(text(row)).performClick()
        compose.waitForIdle()
    }

    /** What Settings → Apps → Clear data does: every store and file of the app, and its jobs. */
    private fun clearAppData() {
        // The app is stopped first: the preference writes it queued reach the disk.
        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null)
        File(context.applicationInfo.dataDir, "shared_prefs").list().orEmpty().forEach {
            context.deleteSharedPreferences(it.removeSuffix(".xml"))
        }
        context.databaseList().forEach { context.deleteDatabase(it) }
        listOf(context.filesDir, context.cacheDir, context.noBackupFilesDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
        jobs.cancelAll()
    }

    /** Signs in with the password, through the app's own account code. */
    private fun logIn(username: String) = runBlocking(Dispatchers.IO) {
        accountLogin(
            AccountRepository(context), context, mutableStateOf(username), mutableStateOf("secret-123"),
            mutableStateOf(""), mutableStateOf("login"),
        )
    }
}
