/*
 * Draws a full-screen login background: a pale fill, then a drawable enlarged far past the screen,
 * centred and cropped, then a faint pale wash on top in light themes only. In dark themes the
 * artwork is recoloured through a colour matrix instead of being washed.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

@Composable
fun LoginBackdrop(modifier: Modifier = Modifier) {
    // Background luminance below the midpoint counts as dark, whatever theme flag the app sets.
    val isDarkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Maps the artwork's blue channel onto warm tones for dark backgrounds.
    val darkArtworkFilter = remember {
        // Each output channel is its offset minus a share of blue, so blue 0 yields the warm
        // offsets and blue 255 falls to about 19, 20 and 18; alpha passes through.
        ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    0f, 0f, -0.7f, 0f, 197.9f,
                    0f, 0f, -0.42f, 0f, 126.74f,
                    0f, 0f, -0.26f, 0f, 84.22f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        )
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(recorderPale)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            contentAlignment = Alignment.Center
        ) {
            // Unbounded wrap lets the image exceed its constraints; clipToBounds above crops the
            // overflow to the centre.
            val artworkSize = maxWidth * 6
            Image(
                painter = painterResource(R.drawable.login_background),
                contentDescription = null,
                modifier = Modifier
                    .wrapContentSize(Alignment.Center, unbounded = true)
                    .requiredSize(artworkSize),
                contentScale = ContentScale.Fit,
                colorFilter = if (isDarkTheme) darkArtworkFilter else null
            )
        }
        // Light mode gets a 14% pale overlay that softens the artwork.
        if (!isDarkTheme) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(recorderPale.copy(alpha = 0.14f))
            )
        }
    }
}
