/*
 * No-argument callback that starts a new chat through the view model.
 */
package cn.draridex.jiyi

private class NewChatAction(private val model: RecorderViewModel) : () -> Unit {
    override fun invoke() {
        model.newChat()
    }
}
