package cn.draridex.jiyi

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class ExploreTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screens = LibraryScreens(compose)

    @Test fun record() = with(screens) {
        val model = startSignedIn()
        val audio = audioFile("weekly")
        addRecord(model, "周会", "周会纪要", "本周完成了接口联调", RecordingCategory.MEETING, System.currentTimeMillis(), audioPath = audio.path)
        tab(R.string.nav_history)
        click("周会纪要")
        compose.waitForIdle()
        shot("r0")
        println("TREE0\n" + compose.onRoot(useUnmergedTree = true).printToString(100))
        for (i in 1..12) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(i) }
            compose.waitForIdle()
            println("TREE$i\n" + compose.onRoot().printToString(100))
        }
    }
}
