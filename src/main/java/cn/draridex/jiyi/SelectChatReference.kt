/*
 * Callback that forwards a chat id to the view model's chat selection.
 */
package cn.draridex.jiyi

private class SelectChatReference(private val model: RecorderViewModel) : (String) -> Unit {
    override fun invoke(chatId: String) {
        model.selectChat(chatId)
    }
}
