/*
 * Passes both arguments unchanged to the view model's archiveChat method.
 */
package cn.draridex.jiyi

internal class ChatArchiver(private val viewModel: RecorderViewModel) : (String, Boolean) -> Unit {
    override fun invoke(p1: String, p2: Boolean) { viewModel.archiveChat(p1, p2) }
}
