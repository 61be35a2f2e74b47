/*
 * Shows a lazy list text button that sets the shared help flag to true; nothing here sets it back
 * to false.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
private fun LazyItemScope.HelpItem(help: MutableState<Boolean>) {
    RecorderTextButton(onClick = { help.value = true }) {
        Text(stringResource(R.string.help_title))
    }
}
