/*
 * Renders a text button labelled with the cancel string whose click runs the supplied dismiss
 * callback, adding no behaviour of its own.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

private class MindMapDismissButtonContent(private val dismiss: () -> Unit) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RecorderTextButton(onClick = dismiss) { Text(stringResource(R.string.cancel)) }
    }
}
