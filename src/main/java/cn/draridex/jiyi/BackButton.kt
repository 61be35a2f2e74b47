/*
 * Draws header icon buttons. BackButton passes its arguments to RecorderHeaderIconButton with the
 * back icon. RecorderHeaderIconButton picks a tint, shows a spinner instead of the icon while
 * loading, and can wrap the button in a circular Surface.
 */
package cn.draridex.jiyi

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BackButton(
    description: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    inTopBar: Boolean = false,
    onClick: () -> Unit
) {
    // Inside a top bar the circle is dropped, so only the plain button is drawn.
    RecorderHeaderIconButton(
        icon = R.drawable.ic_back,
        description = description,
        enabled = enabled,
        modifier = modifier,
        circular = !inTopBar,
        targetSize = 48.dp,
        onClick = onClick
    )
}

@Composable
fun RecorderHeaderIconButton(
    @DrawableRes icon: Int,
    description: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    circular: Boolean = true,
    loading: Boolean = false,
    targetSize: Dp = 48.dp,
    containerColor: Color = recorderSoftGreen,
    onClick: () -> Unit
) {
    // Loading keeps full alpha even when enabled is false, so the spinner stays visible; only an
    // idle disabled button fades to 0.38.
    val tint = (if (recorderDarkMode) Color(0xFFFFFFFF) else recorderInk).copy(alpha = if (enabled || loading) 1f else 0.38f)
    val content: @Composable () -> Unit = {
        if (loading) {
            CircularProgressIndicator(color = tint, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
        } else {
            Icon(painterResource(icon), null, tint = tint, modifier = Modifier.size(24.dp))
        }
    }

    if (circular) {
        Surface(modifier, CircleShape, color = containerColor) {
            // Clicks are blocked while loading even if enabled is true. The description goes on
            // the button's semantics because the icon itself has a null description.
            RecorderIconButton(onClick, Modifier.size(targetSize).semantics { contentDescription = description }, enabled && !loading, content = content)
        }
    } else {
        // Without the Surface, the caller's modifier goes on the button itself, sized to
        // targetSize.
        RecorderIconButton(onClick, modifier.size(targetSize).semantics { contentDescription = description }, enabled && !loading, content = content)
    }
}
