package cn.draridex.jiyi

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.evmevel.sdk.EvmeVelSdk
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.card.StandInCard

/**
 * What the card tests share: the stand-in card, the phone's Bluetooth switched on with the
 * permissions granted, the app started from the launcher, and waits that let the main looper's
 * clock run (the SDK's and the model's timers are posted there).
 */
class CardHarness(private val compose: ComposeTestRule) : ExternalResource() {
    val device = StandInCard()
    lateinit var scenario: ActivityScenario<MainActivity>
    val model: RecordingCardModel get() = RecordingCardSession.get(AppHarness.context as Application)

    /**
     * Bluetooth on with the permissions granted, the card switched on, the app started from the
     * launcher, or from the given intent (one a notification carries).
     */
    fun start(intent: Intent? = null) {
        freshProcess()
        shadowOf(AppHarness.context as Application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        device.powerOn()
        scenario = AppHarness.launch()
        if (intent != null) {
            scenario.close()
            scenario = ActivityScenario.launch(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        compose.waitForIdle()
    }

    /** The test's process ends with it: the card goes off and no card model outlives it. */
    override fun after() {
        device.powerOff()
        freshProcess()
    }

    /**
     * The card model (with the application factory that built it), its SDK gateway and the SDK
     * are process-wide; each test is a fresh process, so the ones an earlier test in this JVM left
     * are dropped.
     */
    private fun freshProcess() {
        RecordingCardSession.viewModelStore.clear()
        listOf(
            RecordingCardSdk::class.java to "shared",
            EvmeVelSdk::class.java to "instance",
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
        ).forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Opens the card screen from the RECORD tab, scans, picks the stand-in and waits for the link. */
    fun connect(fromRecordTab: Boolean = true) {
        if (fromRecordTab) click(R.string.card_home_add_action)
        click(R.string.card_scan)
        waitFor("card advertised") { has(device.name) }
        clickText(device.name)
        waitFor("connected") { has(AppHarness.text(R.string.card_disconnect)) }
    }

    /**
     * Waits for the card's recording to reach the pending list. Robolectric's retriever knows no
     * file by itself, so each prepared MP3's duration is given to it as test data.
     */
    fun waitForSync(name: String, seconds: Int = 3) {
        waitFor("synced $name", rounds = 900) {
            model.synchronizer.store.list(device.address).forEach { item ->
                val mp3 = File(model.synchronizer.store.raw(item).path.removeSuffix(".raw") + ".mp3")
                ShadowMediaMetadataRetriever.addMetadata(mp3.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
            }
            PendingRecordStore(AppHarness.context).load().any { it.name == "$name.mp3" }
        }
    }

    fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun click(id: Int) = clickText(AppHarness.text(id))

    /** Opens the card's management page from the card home's manage button. */
    fun openManage() = compose.onAllNodesWithContentDescription(AppHarness.text(R.string.card_home_manage_action)).onFirst().performClick()

    /**
     * Clicks the first clickable node showing the text (a settings group's title is not one), once
     * it is enabled, as a user waits for a greyed-out row.
     */
    fun clickText(text: String) {
        // A collection keeps the nodes it first found, so each look is a fresh query.
        val target = hasText(text) and hasClickAction() and isEnabled()
        waitFor("enabled '$text'", rounds = 100) { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        // A row below the fold is brought into view first, as a user scrolls to it.
        compose.onAllNodes(target).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        idle()
    }

    /** Lets 100 ms pass on the main looper's clock, running what falls due. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.waitForIdle()
    }

    fun waitFor(label: String, rounds: Int = 300, condition: () -> Boolean) {
        repeat(rounds) {
            idle()
            if (condition()) return
        }
        // A dialog is a root of its own: each root's tree goes into the report.
        error("timed out: $label\n" + compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { compose.onAllNodes(isRoot())[it].printToString() } + "\n" + model.state.value)
    }

    /** A card file name: its start time as yyyyMMddHHmmss. */
    fun recordingName(minutesAgo: Int): String =
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date(System.currentTimeMillis() - minutesAgo * 60_000L))

    companion object {
        /** MPEG-2 Layer III frames, 32 kbps, 16 kHz mono (144 bytes, 36 ms each), with silent payloads. */
        fun silentMp3(seconds: Int): ByteArray {
            val frame = ByteArray(144).also { it[0] = 0xFF.toByte(); it[1] = 0xF3.toByte(); it[2] = 0x48; it[3] = 0xC4.toByte() }
            val count = seconds * 1000 / 36
            return ByteArray(frame.size * count).also { out -> repeat(count) { frame.copyInto(out, it * frame.size) } }
        }
    }
}
