package cn.draridex.jiyi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LanguageSettingsCard(compact: Boolean = false) {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    val followSystem = stringResource(R.string.language_system)
    val stored = AppLanguage.current(context)
    val effective = AppLanguage.resultLanguage(context)
    val current = if (stored.isBlank()) followSystem else AppLanguages.nativeName(effective)
    if (compact) {
        RecorderSettingsRow(
            iconRes = R.drawable.ic_settings_language,
            title = stringResource(R.string.software_language),
            value = current,
            onClick = { expanded = true },
        )
    } else {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = true },
            colors = CardDefaults.cardColors(containerColor = recorderSurface),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(stringResource(R.string.software_language), fontWeight = FontWeight.Bold)
                Text(current, color = recorderDarkGreen)
                Text(
                    stringResource(R.string.software_language_hint, AppLanguages.nativeName(effective)),
                    color = recorderMuted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
    if (expanded) {
        LanguagePickerDialog(
            title = stringResource(R.string.software_language),
            current = stored,
            showFollowSystem = true,
            onDismiss = { expanded = false },
            onSelect = { tag ->
                expanded = false
                AppLanguage.set(context, tag)
            },
        )
    }
}
