/*
 * Function object whose invoke delegates straight to the view model's selectChat.
 */
package cn.draridex.jiyi

private class SelectChatAction(viewModel: RecorderViewModel) : (String) -> Unit by viewModel::selectChat
