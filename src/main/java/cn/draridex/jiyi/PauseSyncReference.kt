/*
 * Exposes the model's pauseSync as a bound function reference for callbacks.
 */
package cn.draridex.jiyi

private fun RecordingCardModel.pauseSyncAction(): () -> Unit = this::pauseSync
