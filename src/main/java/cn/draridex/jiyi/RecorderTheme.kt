/*
 * Builds the recorder's Material 3 theme by choosing a dark or light color scheme, installing it
 * with recorderTypography and recorderShapes, and then setting the default content color and text
 * selection colors for content. In each mode, primary, secondary and tertiary get the same values,
 * so components using any of these roles look alike. The two modes mirror each other: the dark
 * inversePrimary is recorderPrimary, which is the light primary, and the light inversePrimary is
 * the dark primary value.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

@Composable
fun RecorderTheme(darkOverride: Boolean? = null, content: @Composable () -> Unit) {
    // darkOverride is passed through unchanged, so rememberDarkAppearance decides what null means.
    val dark = rememberDarkAppearance(darkOverride)
    val scheme = if (dark) {
        // Any role not listed here keeps the darkColorScheme default.
        darkColorScheme(
            primary = Color(0xFFFFAC75), onPrimary = Color(0xFF4B260E), primaryContainer = Color(0xFF3B2B21), onPrimaryContainer = Color(0xFFFFDCC5),
            inversePrimary = recorderPrimary,
            secondary = Color(0xFFFFAC75), onSecondary = Color(0xFF4B260E), secondaryContainer = Color(0xFF3B2B21), onSecondaryContainer = Color(0xFFFFDCC5),
            tertiary = Color(0xFFFFAC75), onTertiary = Color(0xFF4B260E), tertiaryContainer = Color(0xFF3B2B21), onTertiaryContainer = Color(0xFFFFDCC5),
            background = Color(0xFF191714), onBackground = Color(0xFFF3EBE3), surface = Color(0xFF25211D), onSurface = Color(0xFFF3EBE3),
            surfaceVariant = Color(0xFF2E2924), onSurfaceVariant = Color(0xFFC2B6AB), surfaceTint = Color(0xFFFFAC75),
            inverseSurface = Color(0xFFF3EBE3), inverseOnSurface = Color(0xFF2D2926),
            error = Color(0xFFFFB4AB), onError = Color(0xFF690005), errorContainer = Color(0xFF48252A), onErrorContainer = Color(0xFFFFDAD6),
            outline = Color(0xFF938174), outlineVariant = Color(0xFF51443A),
            surfaceContainer = Color(0xFF25211D), surfaceContainerHigh = Color(0xFF302820), surfaceContainerHighest = Color(0xFF3C3026), surfaceContainerLow = Color(0xFF201C18)
        )
    } else {
        // Unlike the other roles, surfaceTint uses recorderBrandOrange rather than
        // recorderPrimary, and surfaceContainer is white, the same as surface.
        lightColorScheme(
            primary = recorderPrimary, onPrimary = Color.White, primaryContainer = Color(0xFFFFEBDD), onPrimaryContainer = recorderPrimary,
            inversePrimary = Color(0xFFFFAC75),
            secondary = recorderPrimary, onSecondary = Color.White, secondaryContainer = Color(0xFFFFEBDD), onSecondaryContainer = recorderPrimary,
            tertiary = recorderPrimary, onTertiary = Color.White, tertiaryContainer = Color(0xFFFFEBDD), onTertiaryContainer = Color(0xFF2D2926),
            background = Color(0xFFFFF9F2), onBackground = Color(0xFF2D2926), surface = Color.White, onSurface = Color(0xFF2D2926),
            surfaceVariant = Color(0xFFF5EFE9), onSurfaceVariant = Color(0xFF756C65), surfaceTint = recorderBrandOrange,
            inverseSurface = Color(0xFF2D2926), inverseOnSurface = Color(0xFFFFF9F2),
            error = Color(0xFFB83232), onError = Color.White, errorContainer = Color(0xFFFFEDEC), onErrorContainer = Color(0xFF792222),
            outline = Color(0xFF9D8D80), outlineVariant = Color(0xFFE9E0D8),
            surfaceContainer = Color.White, surfaceContainerHigh = Color(0xFFFFF9F2), surfaceContainerHighest = Color(0xFFFFEBDD), surfaceContainerLow = Color(0xFFFFF9F2)
        )
    }
    // Inside this lambda, MaterialTheme.colorScheme reads the scheme chosen above, so the
    // onBackground used next follows the dark or light choice.
    MaterialTheme(colorScheme = scheme, typography = recorderTypography, shapes = recorderShapes) {
        // Text and icons that are not inside a Surface default to onBackground. Selection handles
        // use recorderAccent, and the highlight behind the text is the same color at alpha 0.22,
        // about 56 of 255.
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onBackground,
            LocalTextSelectionColors provides TextSelectionColors(
                handleColor = recorderAccent,
                backgroundColor = recorderAccent.copy(alpha = 0.22f)
            )
        ) { content() }
    }
}
