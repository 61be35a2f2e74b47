/*
 * Shows two tappable settings rows separated by a divider, one for card files and one for the
 * stream, each with an icon and a localized title. Both click handlers are built from the same
 * page state held by this class.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

@Suppress("ktlint")
internal class CardPageRows {
  private val page: MutableState<String>

  constructor(page: MutableState<String>) {
    this.page = page
  }

  @Composable
  operator fun invoke(
    scope: ColumnScope,
  ) {
          // The handler is remembered with page as its key, so recomposition reuses one instance
          // until a different state object is passed in.
          RecorderSettingsRow(
      icon = R.drawable.ic_nav_records, 
      title = stringResource(R.string.card_files), 
      onClick = remember(page) { { openRecorderPage(page, "files") } }, 
    )
        RecorderSettingsDivider()
          // The second row follows the same keying rule as the first.
          RecorderSettingsRow(
      icon = R.drawable.ic_console_wave, 
      title = stringResource(R.string.card_stream_title), 
      onClick = remember(page) { { openRecorderPage(page, "stream") } }, 
    )
  }
}
