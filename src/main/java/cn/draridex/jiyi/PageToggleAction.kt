package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

// Switches between the "more" page and the main page.
internal class PageToggleAction(
    private val pageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Any page other than "more", including "sync" or "settings", toggles to "more", not back
        // to "".
        writePage(pageState, if (readPage(pageState) == "more") "" else "more")
    }
}
