/*
 * Starts the app through AppHarness, saves a PNG of the first rendered screen to target/start.png,
 * then clicks through the bottom tabs and checks the pages it lands on by a text they show. Native
 * graphics mode lets the decor view draw real pixels into the bitmap. The last click returns to
 * the record tab.
 */
package cn.draridex.jiyi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as the launcher does it (the launcher alias, JiyiApplication first), the four
 * tabs, and a screenshot of the first screen under target/. This is the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsOnRecordAndOpensEachTab() {
        val scenario = AppHarness.launch()
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, so the capture runs after
            // waitForIdle; a zero width or height would make createBitmap throw.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The folder is relative to the test's working directory, and mkdirs leaves an
            // existing one as it is.
            File("target").mkdirs()
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onAllNodesWithText(AppHarness.text(R.string.nav_record)).onFirst().assertExistsCompat()
        tab(R.string.nav_history)
        compose.onAllNodesWithText(AppHarness.text(R.string.history_search_hint)).onFirst().assertExistsCompat()
        tab(R.string.nav_chat)
        tab(R.string.nav_settings)
        compose.onAllNodesWithText(AppHarness.text(R.string.settings_title)).onFirst().assertExistsCompat()
        tab(R.string.nav_record)
    }

    private fun tab(title: Int) {
        compose.onAllNodesWithText(AppHarness.text(title)).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteraction.assertExistsCompat() {
        assertExists()
    }
}
