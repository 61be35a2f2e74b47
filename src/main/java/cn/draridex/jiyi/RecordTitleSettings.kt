/*
 * Shows a two-option radio setting for the record title, backed by RecordTitlePreference: the
 * saved choice seeds the initial selection, and each pick is saved at once. Local state mirrors
 * the saved value so the selection redraws, and onChanged tells the caller only after the save has
 * happened.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun RecordTitleSettings(onChanged: () -> Unit = {}) {
    val context = LocalContext.current
    // The preference is read once, and remember keeps the value across recompositions, so later
    // changes made elsewhere are not reflected here.
    var subtitle by remember { mutableStateOf(RecordTitlePreference.useSubtitle(context)) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.record_title_setting), color = RecorderInk, style = MaterialTheme.typography.titleSmall)
        Row(Modifier.fillMaxWidth()) {
            // true maps to the subtitle label and false to the main label, and each pair becomes
            // one equal-width option.
            listOf(true to R.string.record_title_subtitle, false to R.string.record_title_main).forEach { (value, label) ->
                Row(Modifier.weight(1f).clickable { RecordTitlePreference.save(context, value); subtitle = value; onChanged() }, verticalAlignment = Alignment.CenterVertically) {
                    // Both the row and the button run the same save, state update and callback, so
                    // tapping either one selects the option.
                    RadioButton(selected = subtitle == value, onClick = { RecordTitlePreference.save(context, value); subtitle = value; onChanged() })
                    Text(stringResource(label), color = RecorderMuted)
                }
            }
        }
    }
}
