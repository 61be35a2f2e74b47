package cn.draridex.jiyi

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardDebugTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val card = CardHarness(compose)

    @Test fun debug() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        card.device.binding = "0123456789abcdef".toByteArray()
        card.start()
        card.click(R.string.card_home_add_action)
        card.click(R.string.card_scan)
        card.waitFor("card advertised") { card.has(card.device.name) }
        compose.onAllNodes(hasText(card.device.name) and hasClickAction()).onFirst().performClick()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(5) { i ->
            var n = 0
            while (!looper.isIdle && n < 2000) { looper.runOneTask(); n++ }
            println("ROUND $i tasks=$n next=${looper.nextScheduledTaskTime} state=${card.model.state.value.let { "conn=${it.connected} connecting=${it.connecting} err=${it.error} busy=${it.busy} probing=${it.probing} scanning=${it.scanning} msg=${it.messageRes}" }} recv=${card.device.received}")
            looper.idleFor(java.time.Duration.ofMillis(100))
        }
        compose.mainClock.autoAdvance = false
        repeat(40) { f ->
            compose.mainClock.advanceTimeByFrame()
            val texts = compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().mapNotNull { it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.joinToString() }
            println("FRAME $f feedback=${RecorderFeedback.failures.value.size} err=${card.model.state.value.error.isNotEmpty()} texts=$texts")
        }
        println("FEEDBACK " + RecorderFeedback.failures.value + " other=" + RecorderFeedback.otherDialogs)
    }
}
