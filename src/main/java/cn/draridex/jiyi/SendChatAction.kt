/*
 * Function object whose invoke delegates straight to the view model's sendChat.
 */
package cn.draridex.jiyi

private class SendChatAction(viewModel: RecorderViewModel) : (String) -> Unit by viewModel::sendChat
