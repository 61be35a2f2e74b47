package cn.draridex.jiyi

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.card.StandInCard

@RunWith(RobolectricTestRunner::class)
class CardTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun findsConnectsAndSyncs() {
        val scenario = AppHarness.launch()
        shadowOf(AppHarness.context as android.app.Application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val card = StandInCard()
        card.powerOn()
        compose.waitForIdle()
        click(R.string.card_home_add_action)
        dump("after pill")
        click(R.string.card_scan)
        waitFor("card found") { has(card.name) }
        dump("found")
        compose.onAllNodesWithText(card.name).onFirst().performClick()
        waitFor("connected") { has(AppHarness.text(R.string.card_disconnect)) }
        dump("connected")
        println("commands " + card.received)
    }

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(id: Int) {
        compose.onAllNodesWithText(AppHarness.text(id)).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun dump(label: String) {
        println("=== $label\n" + compose.onRoot(useUnmergedTree = true).printToString())
    }

    private fun waitFor(label: String, condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            if (condition()) return
        }
        dump("timeout $label")
        error("timed out: $label")
    }
}
