/*
 * Shows the label resource of the current category as row text, reading category.value so that the
 * label follows category changes.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
fun RowScope.ReviewButtonLabel(category: MutableState<RecordingCategory>) {
    Text(text = stringResource(category.value.labelRes) + "")
}
