/*
 * Composable content that stacks the card connection panel above the sync panel in a top-aligned
 * column. Both panels read the card UI state through cardUiState and share one model. Confirmation
 * prompts from the connection panel go through the shared confirmation state. The callback the
 * sync panel gets depends on whether the model has a saved device.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

internal class CardConnectionContent(
    private val model: RecordingCardModel,
    private val request: () -> Unit,
    private val reconnect: () -> Unit,
    private val cardState: State<CardUiState>,
    private val confirmState: MutableState<Pair<String, () -> Unit>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // remember keeps one AskConfirmFromConnection across recompositions instead of
            // allocating a new one each time.
            val askConfirm = remember { AskConfirmFromConnection(confirmState) }
            CardConnectionPanel(
                state = cardUiState(cardState),
                model = model,
                confirm = askConfirm,
            )
            // With a saved device the sync panel gets reconnect; without one, its callback falls
            // back to request.
            CardSyncPanel(
                state = cardUiState(cardState),
                model = model,
                reconnect = if (model.hasSavedDevice()) reconnect else request,
            )
        }
    }
}
