/*
 * Renders the notes-and-storage group of a settings list as a composable run inside a lazy list
 * item. Each row navigates by writing a route key into the shared page state or by calling an
 * injected callback, and dividers separate the rows.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

private class StorageSettingsItem(
    private val page: MutableState<String>,
    private val onOpenAttachmentPool: () -> Unit,
    private val context: Context,
    private val onLoginRequired: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        RecorderSettingsGroup(stringResource(R.string.settings_group_notes_storage)) {
            // This row passes the page state to NotebookToolsAction as its trailing content
            // instead of taking a click handler.
            RecorderSettingsRow(R.drawable.ic_nav_records, stringResource(R.string.notebook_tools), subtitle = stringResource(R.string.settings_notebook_tools_hint)) { NotebookToolsAction(page) }
            RecorderSettingsDivider()
            RecorderSettingsRow(R.drawable.ic_source_attachment, stringResource(R.string.pool_title), onClick = onOpenAttachmentPool)
            RecorderSettingsDivider()
            // Unlike the plain rows, cloud sync goes through openProtectedPage with the
            // "cloud-sync" key, which also receives the context and the login callback.
            CloudSyncSettingsEntry { openProtectedPage(context, onLoginRequired, page, "cloud-sync") }
            RecorderSettingsDivider()
            RecorderSettingsRow(R.drawable.ic_console_storage, stringResource(R.string.backup_title)) { page.value = "backup" }
            RecorderSettingsDivider()
            RecorderSettingsRow(R.drawable.ic_trash, stringResource(R.string.trash_title)) { page.value = "trash" }
        }
    }
}
