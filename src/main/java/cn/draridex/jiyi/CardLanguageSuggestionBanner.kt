/*
 * Shows a banner that suggests a display language for the card, with an apply button and a dismiss
 * button. The message inserts the suggested language's native name, and a muted note is added when
 * the suggestion is marked as a fallback. Neither button changes the language: apply only raises
 * the confirmLanguageSuggestion flag, and dismiss stores the card's serial in
 * dismissedLanguageBannerFor. Both states are owned by the caller, which acts on them.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
internal class CardLanguageSuggestionBanner {
  private val suggested: DisplayLanguage

  private val homeLanguageSetup: CardLanguageSetup

  /**
   * Fixed when this instance is created; when false, the apply button is drawn disabled while
   * dismiss stays usable.
   */
  private val canApply: Boolean

  /**
   * Holds a card serial rather than a flag, so a dismissal is recorded against one particular
   * card.
   */
  private val dismissedLanguageBannerFor: MutableState<String?>

  private val confirmLanguageSuggestion: MutableState<Boolean>

  constructor(
    suggested: DisplayLanguage,
    homeLanguageSetup: CardLanguageSetup,
    canApply: Boolean,
    dismissedLanguageBannerFor: MutableState<String?>,
    confirmLanguageSuggestion: MutableState<Boolean>,
  ) {
    this.suggested = suggested
    this.homeLanguageSetup = homeLanguageSetup
    this.canApply = canApply
    this.dismissedLanguageBannerFor = dismissedLanguageBannerFor
    this.confirmLanguageSuggestion = confirmLanguageSuggestion
  }

  @Composable
  operator fun invoke() {
          Column(
      modifier = Modifier.padding(16.dp), 
      verticalArrangement = Arrangement.spacedBy(
            10.dp,
        ), 
      horizontalAlignment = Alignment.Start, 
    ) {
            androidx.compose.material3.Text(
      text = androidx.compose.ui.res.stringResource(
               R.string.card_language_suggestion,
              
                      suggested.native,
                      
          ), 
      color = recorderInk, 
      style = MaterialTheme.typography.bodyMedium, 
    )
              // The extra note appears only when the suggestion's fallback flag is true.
              if(homeLanguageSetup.suggestion.fallback) {
                androidx.compose.material3.Text(
      text = androidx.compose.ui.res.stringResource(
               R.string.card_language_fallback,
              
          ), 
      color = recorderMuted, 
      style = MaterialTheme.typography.bodySmall, 
    )
                }
// Only sets the flag to true; nothing here clears it, so resetting it is left to the code that
// reads it.
RecorderOutlinedButton(
                  onClick = { confirmLanguageSuggestion.value = true }, 
                  modifier = Modifier.fillMaxWidth(), 
                  enabled = canApply, 
                  content = { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.card_language_apply)) },
                )
// Dismiss is always enabled, even when canApply is false.
RecorderTextButton(
                      onClick = { dismissedLanguageBannerFor.value = homeLanguageSetup.serial }, 
                      modifier = Modifier.fillMaxWidth(), 
                      role = RecorderActionRole.NEUTRAL, 
                      content = { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.close)) },
                    )
          }
  }
}
