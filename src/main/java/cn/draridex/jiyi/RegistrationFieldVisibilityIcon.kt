/*
 * Draws a 20dp muted icon that toggles field visibility, reading one flag for both the image and
 * the accessibility description so the two always match.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun RegistrationFieldVisibilityIcon(visible: MutableState<Boolean>) {
    // A true flag selects the hide drawable and label, and false selects the show pair.
    Icon(
        painter = painterResource(if (visible.value) R.drawable.ic_password_hide else R.drawable.ic_password_show),
        contentDescription = stringResource(if (visible.value) R.string.login_hide_password else R.string.login_show_password),
        modifier = Modifier.size(20.dp),
        tint = recorderMuted
    )
}
