package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun ColumnScope.LocalFilesContent(
    cardState: State<CardUiState>,
    albetoState: State<AlbetoState>,
    legacyState: State<LegacyAlbetoState>,
    onImport: (File) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().padding(16.dp)
    ) {
        // The same file may be reported by several sources; keep one entry per path.
        val files = (cardState.value.local
            .filter { it.playable }
            .map { it.file } + albetoState.value.local + legacyState.value.local)
            .distinctBy { it.path }
        // Card files count only when playable, while both Albeto lists are used as they are. With
        // nothing left after merging, this message replaces the list.
        if (files.isEmpty()) Text(stringResource(R.string.albeto_no_local), color = RecorderMuted)
        files.forEach { file ->
            Text(file.name)
            Text(
                fileSizeText(file.length()),
                color = RecorderMuted,
                style = MaterialTheme.typography.bodySmall
            )
            RecorderOutlinedButton(onClick = ImportFileAction(onImport, file), label = { Text(stringResource(R.string.local_import_file)) })
        }
    }
}
