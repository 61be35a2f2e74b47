/*
 * Shows a text button in a lazy list item that toggles a debug flag owned by the caller.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun LazyItemScope.DebugToggleItem(
    debugState: MutableState<Boolean>
) {
    // Each click inverts the current value, so repeated clicks alternate the flag.
    RecorderTextButton(
        onClick = { debugState.value = !debugState.value },
        content = {
            Text(text = stringResource(R.string.parameters_debug))
        }
    )
}
