/*
 * Shows a modal dialog where the user picks one export style and which content sections go into a
 * Word or PowerPoint export. ExportStyleDialog holds the chosen style and three section flags as
 * local Compose state. Style rows and section rows write into that state as they are tapped. The
 * confirm button reads the state only at click time and hands it to onExport.
 * ExportSectionToggleRow is a stateless row: it shows the value it is given and reports taps back,
 * so the dialog stays the single owner of every flag.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * The format string controls three things: the confirm label, the default for the personality
 * flag, and whether the transcript row is shown. Only "docx" and "pptx" are compared; any other
 * value follows the non-"docx" branches.
 */
@Composable
fun ExportStyleDialog(
    format: String,
    onDismiss: () -> Unit,
    onExport: (ExportStyle, ExportSections) -> Unit,
) {
    // No key is passed to remember, so the chosen style survives a change of format while the
    // dialog stays composed, and it starts as BUSINESS.
    var selected by remember { mutableStateOf(ExportStyle.BUSINESS) }
    // Keyed on format, so all three section flags return to their defaults whenever the format
    // string changes.
    var includeMindmap by remember(format) { mutableStateOf(true) }
    // For "pptx" the personality section starts unchecked, while every other format starts with it
    // checked.
    var includePersonality by remember(format) { mutableStateOf(format != "pptx") }
    var includeTranscript by remember(format) { mutableStateOf(true) }
    RecorderAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            RecorderTextButton(onClick = { onExport(selected, ExportSections(includePersonality, includeTranscript, includeMindmap)) }) {
                // Any format other than "docx" gets the PowerPoint label.
                Text(stringResource(if (format == "docx") R.string.export_word else R.string.export_powerpoint))
            }
        },
        dismissButton = {
            // 取消按钮仅关闭弹窗，不直接处理文件生成流程。
            RecorderTextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = {},
        text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // selectableGroup, together with Role.RadioButton on each row, lets accessibility
            // services announce the rows as one single-choice group.
            Column(modifier = Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ExportStyle.entries.forEach { style ->
                    val active = selected == style
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .background(if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                            .border(if (active) 1.5.dp else 1.dp, if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                            .selectable(selected = active, onClick = { selected = style }, role = Role.RadioButton)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // A colour swatch previews the style using its own color value.
                        Box(Modifier.size(24.dp).background(style.color, RoundedCornerShape(5.dp)).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(5.dp)))
                        Text(stringResource(style.label), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
                        // onClick is null so only the row's selectable modifier handles the tap; a
                        // second handler here would add a separate click target.
                        RadioButton(selected = active, onClick = null)
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            Text(stringResource(R.string.export_sections_title), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ExportSectionToggleRow(stringResource(R.string.export_section_mindmap), includeMindmap) { includeMindmap = it }
                ExportSectionToggleRow(stringResource(R.string.export_section_personality), includePersonality) { includePersonality = it }
                // The transcript row appears only for "docx". For other formats includeTranscript
                // stays at its initial true and is still passed to onExport.
                if (format == "docx") ExportSectionToggleRow(stringResource(R.string.export_section_transcript), includeTranscript) { includeTranscript = it }
            }
            Text(stringResource(R.string.export_style_branding), style = MaterialTheme.typography.bodySmall)
        }
        },
    )
}

@Composable
private fun ExportSectionToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // 导出范围行与导出格式行保持等高、等圆角和颜色语义。
    val active = checked
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(
                if (active) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f) else MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(12.dp),
            )
            .border(
                if (active) 1.5.dp else 1.dp,
                if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                RoundedCornerShape(12.dp),
            )
            .toggleable(value = checked, onValueChange = onCheckedChange, role = Role.Checkbox)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
        // The checkbox only displays the state, because the row's toggleable modifier already
        // flips the value for the whole row.
        Checkbox(checked = checked, onCheckedChange = null)
    }
}
