/*
 * Passes both string arguments, in order, to the view model's renameChat.
 */
package cn.draridex.jiyi

internal class ChatRenamer(private val viewModel: RecorderViewModel) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) { viewModel.renameChat(p1, p2) }
}
