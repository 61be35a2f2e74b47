/*
 * Closes the source chooser in both branches, before checking readiness.
 */
package cn.draridex.jiyi

// Starts recording on a ready, idle card; otherwise asks for a reconnect.
internal class RecordingStartOnReady(
    private val cardModel: RecordingCardModel?, private val cardReady: Boolean,
    private val requestReconnectForWait: () -> Unit,
    private val chooseSource: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    /**
     * The card state is read at call time. START is sent only if commands are allowed and info
     * reports recording == 0; otherwise nothing happens.
     */
    override fun invoke() { chooseSource.value = false; if (cardReady) { val latestCardState = cardModel?.state?.value; if (latestCardState != null && latestCardState.canCommand && latestCardState.info?.recording == 0) cardModel?.action(CardAction.START) } else requestReconnectForWait() }
}
