/*
 * Builds one to three formatted identity strings from string resources and stacks them as small
 * muted text, left-aligned, with 3 dp between lines.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Small muted labels with the device serial and, when known, the model and firmware version.
 * Blank values are shown as a dash.
 */
@Composable
fun RecordingCardIdentity(
    serial: String,
    model: String? = null,
    version: String? = null,
) {
    // The serial is non-null, so its line always appears, even for an empty serial.
    val normalizedSerial = serial.ifBlank { "—" }
    // Null and blank differ here: null keeps the model line out entirely, while a blank model
    // still gets a line showing the dash.
    val normalizedModel = model?.let { it.ifBlank { "—" } }
    val normalizedFirmware = version?.let { it.ifBlank { "—" } }
    // filterNotNull drops the omitted entries, so model = null with version = "1.2" leaves two
    // lines, serial then firmware.
    val lines =
        listOf(
            stringResource(R.string.card_device_serial, normalizedSerial),
            normalizedModel?.let { modelText ->
                stringResource(R.string.card_device_model, modelText)
            },
            normalizedFirmware?.let { firmwareText ->
                stringResource(R.string.card_device_firmware, firmwareText)
            },
        ).filterNotNull()
    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        lines.forEach { line ->
            Text(
                text = line,
                color = recorderMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
