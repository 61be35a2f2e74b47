/*
 * Wraps a composable held in a State so it renders with a configuration, density, layout direction
 * and context captured elsewhere. Each call re-reads the State, so assigning a new lambda to it
 * changes what is shown without building a new wrapper.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

// Carries the host composition's locals over into the separate full-screen window composition.
private class FullScreenMapWindowContent(
    private val configuration: Configuration,
    private val density: Density,
    private val direction: LayoutDirection,
    private val context: Context,
    private val currentContent: State<@Composable () -> Unit>,
) : @Composable () -> Unit {
    /**
     * Reading currentContent.value here makes this scope recompose whenever the State is given a
     * different lambda.
     */
    @Composable
    override fun invoke() {
        // Without these providers, the content would see whatever values the surrounding
        // composition supplies instead of the captured ones.
        CompositionLocalProvider(
            LocalConfiguration provides configuration,
            LocalDensity provides density,
            LocalLayoutDirection provides direction,
            LocalContext provides context,
        ) { currentContent.value() }
    }
}
