/*
 * No-argument action that opens a preview by storing the item's file in shared Compose state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import java.io.File

internal class CardFileItemPreviewAction(
    private val item: CardLocalFile,
    private val previewState: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        previewState.value = item.file
    }
}
