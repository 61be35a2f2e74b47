/*
 * Sets the menu state to false, then passes the context and the local file to shareCardFile.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal class CardRecentFilesShare(
    private val context: Context,
    private val local: File,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        shareCardFile(context, local)
    }
}
