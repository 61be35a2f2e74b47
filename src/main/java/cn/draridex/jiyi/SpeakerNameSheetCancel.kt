/*
 * Renders the sheet's cancel button, which calls onDismiss and is disabled while a save runs.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun SpeakerNameSheetCancel(onDismiss: () -> Unit, saving: Boolean) =
    RecorderTextButton(onDismiss, enabled = !saving) { Text(stringResource(R.string.recorder_cancel)) }
