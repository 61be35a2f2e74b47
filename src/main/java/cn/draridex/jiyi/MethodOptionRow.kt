/*
 * Draws one payment method line with its logo, translated label and radio button. When the id is
 * PayPal and the catalog lacks it, a notice is shown under the line. The radio button only reads
 * the shared method state and hands any change to the selectMethod callback.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
fun ColumnScope.MethodOptionRow(
    id: String,
    label: Int,
    selectMethod: () -> Unit,
    enabled: Boolean,
    method: MutableState<String>,
    catalog: MutableState<JSONObject>
) {
    // As a ColumnScope extension, this Row and the optional notice after it stack vertically in
    // the caller's column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PaymentPlatformLogo(id)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all leftover width, which pushes the radio button to the
        // row's right edge.
        Text(
            text = stringResource(label),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold
        )
        // Checked only when the stored method equals this row's id. For example, method "paypal"
        // checks just the paypal row, and enabled false stops clicks.
        RadioButton(selected = method.value == id, onClick = selectMethod, enabled = enabled)
    }
    // PayPal is listed even when the catalog does not offer it, with a notice below
    if (id == "paypal" && !available(catalog, id)) Text(
        stringResource(R.string.paypal_unavailable),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = RecorderMuted
    )
}
