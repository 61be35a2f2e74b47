/*
 * The last step of account deletion: the delete route arms the deletion, and this dialog runs it
 * only when the user confirms.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun AccountDeleteConfirmation(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    RecorderAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.account_delete)) },
        text = { Text(stringResource(R.string.account_delete_warning)) },
        confirmButton = { RecorderTextButton(onClick = onConfirm) { Text(stringResource(R.string.account_delete_confirm)) } },
        dismissButton = { RecorderTextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        confirmRole = RecorderActionRole.DANGER,
    )
}
