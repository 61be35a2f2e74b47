/*
 * Draws the placeholder shown when the trash is empty: a tinted rounded badge holding a trash
 * icon, a bold title, a muted hint and a back button, all stacked and centred in one column. The
 * only behaviour it carries is onBack, which the button calls.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Implements a composable lambda, so an instance can fill any no-argument composable slot. It
 * holds onBack until the button is pressed.
 */
private class EmptyTrashContent(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Puts 18 dp between each of the four children. The column has 24 dp of padding at the
        // sides and 32 dp above and below.
        Column(
            modifier = Modifier.padding(
                horizontal = 24.dp,
                vertical = 32.dp
            ),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = recorderSoftOrange
            ) {
                // The 72 dp box fixes the badge size and centres the 38 dp icon, which leaves (72
                // - 38) / 2 = 17 dp around it on each side.
                Box(modifier = Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                    // contentDescription is null, so accessibility services skip the icon and the
                    // title and hint below carry the meaning.
                    Icon(
                        Icons.Rounded.DeleteOutline,
                        contentDescription = null,
                        modifier = Modifier.size(38.dp),
                        tint = recorderAccent
                    )
                }
            }
            Text(
                text = stringResource(R.string.trash_empty),
                color = recorderInk,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = stringResource(R.string.trash_hint),
                color = recorderMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            // The three boolean flags are passed by position, so their order must follow
            // RecorderActionButton's parameter list.
            RecorderActionButton(
                stringResource(R.string.account_back),
                onBack,
                false,
                false,
                true
            )
        }
    }

}
