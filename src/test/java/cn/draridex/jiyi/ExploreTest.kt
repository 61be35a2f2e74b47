package cn.draridex.jiyi

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun explore() {
        AppHarness.launch()
        compose.waitForIdle()
        println("TREE>>" + compose.onRoot(useUnmergedTree = false).printToString(maxDepth = 40))
    }
}
