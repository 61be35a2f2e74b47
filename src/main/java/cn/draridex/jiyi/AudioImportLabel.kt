/*
 * Shows the string named by a resource id as a full-width, centered label in the theme's medium
 * label style.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun AudioImportLabel(label: Int) {
    // An id that names no string resource makes stringResource throw.
    Text(
        stringResource(label),
        modifier = Modifier
            .fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelMedium
    )
}
