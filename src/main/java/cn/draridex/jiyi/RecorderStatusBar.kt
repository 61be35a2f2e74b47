/*
 * Lets any composable request colors for the status and navigation bars, and the newest request
 * wins. RecorderStatusBarHost owns two state maps and shares them through composition locals. It
 * paints boxes sized to the system bar insets over its content. RecorderStatusBar and
 * RecorderNavigationBar each add an entry under a key from the shared counter and remove it on
 * dispose. The navigation color is also applied to the activity window. Requests made outside a
 * host do nothing, because the locals default to null.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowInsetsControllerCompat

/**
 * A null default makes the ?. calls in the request functions skip any request made with no
 * enclosing host.
 */
private val LocalStatusBarColors = compositionLocalOf<MutableMap<Any, Color>?> { null }
private val LocalNavigationBarColors = compositionLocalOf<MutableMap<Any, Color>?> { null }

// Keys are handed out in increasing order, so the largest key belongs to the newest call site.
private var barRequestCount = 0L

/**
 * Returns null for an empty map, so callers fall back to recorderPale. The cast expects every key
 * to be a Long taken from barRequestCount.
 */
private fun newestColor(colors: Map<Any, Color>): Color? =
    colors.entries.maxByOrNull { it.key as Long }?.value

@Composable
fun RecorderStatusBarHost(content: @Composable () -> Unit) {
    // Snapshot state maps make each put or remove by a child recompose the host and repaint the
    // bars.
    val statusBarColors = remember { mutableStateMapOf<Any, Color>() }
    val navigationBarColors = remember { mutableStateMapOf<Any, Color>() }
    val navigationBarColor = newestColor(navigationBarColors) ?: recorderPale
    val localView = LocalView.current
    // Recomputed only when the view changes. It yields null if the context chain holds no
    // Activity.
    val window: Window? = remember(localView) {
        // Unwrap context wrappers until the hosting activity is reached.
        var context: Context = localView.context
        while (context is ContextWrapper && context !is Activity) {
            context = context.baseContext
        }
        (context as? Activity)?.window
    }
    // Runs after every successful composition, so the window follows the newest navigation color.
    SideEffect {
        window?.let { activityWindow ->
            activityWindow.navigationBarColor = navigationBarColor.toArgb()
            activityWindow.navigationBarDividerColor = Color.Transparent.toArgb()
            activityWindow.isNavigationBarContrastEnforced = false
            // White has luminance 1 > 0.5, so dark icons are requested. Black gives 0, so light
            // icons are requested.
            WindowInsetsControllerCompat(activityWindow, localView)
                .isAppearanceLightNavigationBars = navigationBarColor.luminance() > 0.5f
        }
    }

    CompositionLocalProvider(
        LocalStatusBarColors provides statusBarColors,
        LocalNavigationBarColors provides navigationBarColors,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content()
            val statusBarColor = newestColor(statusBarColors) ?: recorderPale
            // Declared after content, so it draws on top of it.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars)
                    .background(statusBarColor),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .windowInsetsBottomHeight(WindowInsets.navigationBars)
                    .background(navigationBarColor),
            )
        }
    }
}

@Composable
fun RecorderNavigationBar(color: Color) {
    val colors = LocalNavigationBarColors.current
    // Remembered, so the key stays the same across recompositions. A color change keeps this call
    // site's priority.
    val key = remember { ++barRequestCount }
    // A new color disposes the old entry and puts the new one under the same key.
    DisposableEffect(colors, color) {
        colors?.put(key, color)
        onDispose { colors?.remove(key) }
    }
}

@Composable
fun RecorderStatusBar(color: Color) {
    val colors = LocalStatusBarColors.current
    val key = remember { ++barRequestCount }
    DisposableEffect(colors, color) {
        colors?.put(key, color)
        onDispose { colors?.remove(key) }
    }
}
