/*
 * Function object whose invoke delegates straight to the view model's retryChat.
 */
package cn.draridex.jiyi

private class RetryChatAction(viewModel: RecorderViewModel) : (String) -> Unit by viewModel::retryChat
