/*
 * Shows the latest-chat drawable as an icon, tinted recorderDarkGreen, with the given content
 * description.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

@Composable
internal fun RecorderLatestButtonIcon(
    description: String
) {
    Icon(
        painterResource(R.drawable.ic_chat_latest),
        contentDescription = description,
        tint = recorderDarkGreen
    )
}
