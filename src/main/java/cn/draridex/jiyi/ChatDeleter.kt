/*
 * Passes its single string argument unchanged to the view model's deleteChat.
 */
package cn.draridex.jiyi

private class ChatDeleter(private val viewModel: RecorderViewModel) : (String) -> Unit {
    override fun invoke(p1: String) { viewModel.deleteChat(p1) }
}
