/*
 * Callback that passes message text straight to the view model's sendChat.
 */
package cn.draridex.jiyi

private class SendChatReference(private val model: RecorderViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        model.sendChat(text)
    }
}
