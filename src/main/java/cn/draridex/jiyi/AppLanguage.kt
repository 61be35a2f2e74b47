/*
 * Lets the user choose the app's language and applies that choice. LanguageSettingsCard reads the
 * stored tag and the supported language in effect, then shows them as a compact row or a card that
 * opens a picker. Choosing a tag calls AppLanguage.set, which commits the tag to private
 * preferences, syncs the launcher alias and recreates the hosting activity. wrap reads the same
 * tag to build a context whose resources use that locale, and a blank tag leaves the context
 * unchanged.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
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
import java.util.Locale

@Composable
fun LanguageSettingsCard(compact: Boolean = false) {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    val followSystem = stringResource(R.string.language_system)
    // A blank stored tag means follow the system; effective is that choice resolved to a supported
    // tag.
    val stored = AppLanguage.current(context)
    val effective = AppLanguage.resultLanguage(context)
    // With stored "" the label is the follow-system text even though effective holds the system's
    // language; otherwise it is the native name of the normalized tag.
    val current = if (stored.isBlank()) followSystem else AppLanguages.nativeName(effective)
    if (compact) {
        RecorderSettingsRow(
            icon = R.drawable.ic_settings_language,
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
                // The hint names the effective language, so it shows the resolved system language
                // even while following the system.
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
        // Passes the raw stored tag, blank when following the system, together with includeSystem
        // = true.
        LanguagePickerDialog(
            title = stringResource(R.string.software_language),
            current = stored,
            includeSystem = true,
            onDismiss = { expanded = false },
            onSelect = { tag ->
                expanded = false
                AppLanguage.set(context, tag)
            },
        )
    }
}

/**
 * The app's own language choice: a tag from AppLanguages, or "" to follow the system. wrap gives
 * a context whose resources use it; set stores it, moves the launcher alias and recreates the
 * activity so the screens redraw in it.
 */
object AppLanguage {
    private fun prefs(context: Context) = context.getSharedPreferences("app-language", Context.MODE_PRIVATE)

    fun current(context: Context): String = prefs(context).getString("tag", "").orEmpty()

    /** The language results are asked in: the chosen one, else the system's, as a supported tag. */
    fun resultLanguage(context: Context): String =
        AppLanguages.normalize(current(context).ifBlank { Resources.getSystem().configuration.locales[0].toLanguageTag() })

    fun set(context: Context, tag: String) {
        // commit writes the preference to disk before returning, and so before the activity is
        // recreated below.
        prefs(context).edit().putString("tag", tag).commit()
        LauncherLanguage.sync(context, tag)
        var activity: Context? = context
        // LocalContext may be a chain of ContextWrapper layers; this unwraps baseContext until it
        // reaches an Activity, and if none is found nothing is recreated.
        while (activity is ContextWrapper && activity !is Activity) activity = activity.baseContext
        (activity as? Activity)?.recreate()
    }

    fun wrap(context: Context): Context {
        // The return inside the inline ifBlank lambda exits wrap, handing back the original
        // context when no tag is stored.
        val tag = current(context).ifBlank { return context }
        val locale = Locale.forLanguageTag(tag)
        // This copies the configuration so the source context's own configuration is not changed.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList(locale))
        return context.createConfigurationContext(configuration)
    }
}
