/*
 * Works out whether the UI should be dark, saves the user's choice and adjusts colours to match.
 * The private "appearance" preferences hold a "mode" string and may hold a "dark" boolean.
 * rememberAppearanceMode reads them into state and listens for edits. rememberDarkAppearance
 * combines that state with the system theme and an optional override, then publishes the result to
 * RecorderDarkMode and to the status bar. adaptiveColor reads that global flag.
 * AppearanceSettingsRow writes a new mode, and the listener then refreshes every reader.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsControllerCompat

/**
 * This is Compose snapshot state, so composables that read it, directly or through adaptiveColor,
 * recompose when it changes. Only rememberDarkAppearance writes it, and it stays false until that
 * composable first applies.
 */
var RecorderDarkMode by mutableStateOf(false)

// Translucent colours are returned unchanged.
fun adaptiveColor(light: Color): Color = if (!RecorderDarkMode || light.alpha < .95f) light else {
    // Saturation here is the spread between the largest and smallest channel. For example, pure
    // red (1, 0, 0) gives saturation 1 and luminance about 0.21. That is neither bright nor
    // low-saturation, but red exceeds blue times 1.8 and luminance is below .35, so it becomes
    // RecorderAccent.
    val maxChannel = maxOf(light.red, light.green, light.blue)
    val minChannel = minOf(light.red, light.green, light.blue)
    val saturation = maxChannel - minChannel
    val luminance = light.luminance()
    when {
        // Bright colours map to the soft orange tone.
        luminance > .65f -> RecorderSoftOrange
        // Dark, low-saturation colours map to the ink colour.
        luminance < .2f && saturation < .4f -> RecorderInk
        // Dark reddish colours map to the accent colour.
        light.red > light.blue * 1.8f && luminance < .35f -> RecorderAccent
        else -> light
    }
}

/**
 * The "dark" value is passed only when that key exists, otherwise null, so fromStored can tell an
 * absent key from a stored false.
 */
private fun readAppearanceMode(prefs: SharedPreferences): AppearanceMode =
    AppearanceMode.fromStored(
        prefs.getString("mode", null),
        if (prefs.contains("dark")) {
            prefs.getBoolean("dark", false)
        } else {
            null
        }
    )

@Composable
private fun rememberAppearanceMode(): AppearanceMode {
    val ctx = LocalContext.current
    val prefs = remember(ctx) { ctx.getSharedPreferences("appearance", Context.MODE_PRIVATE) }
    // The state is seeded synchronously, so the first frame already shows the stored mode before
    // any change arrives.
    val mode = remember(prefs) { mutableStateOf(readAppearanceMode(prefs)) }
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "dark" || key == "mode") {
                mode.value = readAppearanceMode(prefs)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering when prefs changes or the composable leaves stops the listener from
        // outliving it.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return mode.value
}

@Composable
fun rememberDarkAppearance(override: Boolean?): Boolean {
    val view = LocalView.current
    val activity = remember(view) {
        var current = view.context
        // This walks the ContextWrapper chain to the hosting Activity. It yields null when there
        // is none, and the status-bar step is then skipped.
        while (current is ContextWrapper && current !is Activity) current = current.baseContext
        current as? Activity
    }
    val mode = rememberAppearanceMode()
    val systemDark = isSystemInDarkTheme()
    // A non-null override takes precedence over the stored mode.
    val targetDark = override ?: mode.isDark(systemDark)
    // SideEffect runs only after a composition commits, so the global flag and the window change
    // only for frames that are actually shown.
    SideEffect {
        // Shared flag read by adaptiveColor.
        RecorderDarkMode = targetDark

        activity?.window?.let { window ->
            WindowInsetsControllerCompat(window, window.decorView)
                .isAppearanceLightStatusBars = !targetDark
        }
    }
    return targetDark
}

@Composable
fun AppearanceSettingsRow() {
    val ctx = LocalContext.current
    val mode = rememberAppearanceMode()
    val showDialog = remember { mutableStateOf(false) }

    fun choose(option: AppearanceMode) {
        // Removing "dark" means only "mode" feeds readAppearanceMode from now on. apply() fires
        // the listener, which updates every rememberAppearanceMode state, including this row's
        // value and radio selection.
        ctx.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
            .putString("mode", option.storedValue)
            .remove("dark")
            .apply()
        showDialog.value = false
    }

    RecorderSettingsRow(
        icon = if (RecorderDarkMode) R.drawable.ic_appearance_moon else R.drawable.ic_appearance_sun,
        title = stringResource(R.string.appearance_mode),
        value = stringResource(mode.labelRes)
    ) { showDialog.value = true }

    if (showDialog.value) {
        RecorderAlertDialog(
            { showDialog.value = false },
            title = { Text(stringResource(R.string.appearance_mode)) },
            text = {
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()).selectableGroup()
                ) {
                    AppearanceMode.entries.forEach { option ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = mode == option,
                                    onClick = { choose(option) },
                                    role = Role.RadioButton
                                )
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null because the row's selectable handles the tap, so the
                            // whole row is a single touch target.
                            RadioButton(selected = mode == option, onClick = null)
                            Spacer(Modifier.width(12.dp))
                            Text(stringResource(option.labelRes), Modifier.weight(1f), color = RecorderInk)
                        }
                    }
                }
            },
            confirmButton = { RecorderTextButton(onClick = { showDialog.value = false }) { Text(stringResource(R.string.close_dialog)) } }
        )
    }
}

private val AppearanceMode.labelRes: Int
    /**
     * The exhaustive when means any new AppearanceMode entry must gain a label branch here.
     */
    @StringRes get() = when (this) {
        AppearanceMode.SYSTEM -> R.string.appearance_follow_system
        AppearanceMode.LIGHT -> R.string.appearance_light
        AppearanceMode.DARK -> R.string.appearance_dark
    }
