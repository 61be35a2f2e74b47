/*
 * No-argument action that shares the item's file using the given context.
 */
package cn.draridex.jiyi

import android.content.Context

internal class CardFileItemShareAction(
    private val context: Context,
    private val item: CardLocalFile
) : () -> Unit {
    override fun invoke() {
        shareCardFile(context, item.file)
    }
}
