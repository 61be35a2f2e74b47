/*
 * Callback that hands an id to the view model to retry that chat.
 */
package cn.draridex.jiyi

private class RetryChatReference(private val model: RecorderViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        model.retryChat(id)
    }
}
