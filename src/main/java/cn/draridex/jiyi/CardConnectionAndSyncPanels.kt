/*
 * Lays out the card connection panel above the sync panel in a top-aligned column, both sharing
 * one model. Reading state.value during composition means each new CardUiState recomposes both
 * panels. Confirmation requests and the files shortcut do not act directly: they write into the
 * confirm and page states held by the caller, which reacts to those values.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Suppress("ktlint")
internal class CardConnectionAndSyncPanels {
  private val model: RecordingCardModel

  private val reconnect: () -> Unit

  private val page: MutableState<String>

  private val state: State<CardUiState>

  /**
   * Receives a message paired with the action to run whenever the connection panel asks for
   * confirmation.
   */
  private val confirm: MutableState<Pair<String, () -> Unit>?>

  constructor(
    model: RecordingCardModel,
    reconnect: () -> Unit,
    page: MutableState<String>,
    state: State<CardUiState>,
    confirm: MutableState<Pair<String, () -> Unit>?>,
  ) {
    this.model = model
    this.reconnect = reconnect
    this.page = page
    this.state = state
    this.confirm = confirm
  }

  @Composable
  operator fun invoke() {
          Column(
      modifier = Modifier, 
      verticalArrangement = Arrangement.Top, 
      horizontalAlignment = Alignment.Start, 
    ) {
            
              CardConnectionPanel(
                  state = state.value, 
                  model = model, 
                  // Asking for confirmation stores the message and its action for the dialog.
                  confirm = { message, action -> confirm.value = message to action }, 
                )
// The sync panel is drawn in its compact form here.
CardSyncPanel(
                  state = state.value, 
                  model = model, 
                  reconnect = 
                if(model.hasReconnectableDevice()) {
                reconnect
                } else
                {
                null 
                }
              , 
                  embedded = true, 
                  onOpenSyncSettings = { page.value = "sync" }, 
                )
          }
  }
}
