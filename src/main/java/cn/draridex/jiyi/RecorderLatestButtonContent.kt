/*
 * Wraps the latest icon in a RecorderIconButton that runs onClick and passes the description on.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable

@Composable
internal fun RecorderLatestButtonContent(
    onClick: () -> Unit,
    description: String
) {
    RecorderIconButton(
        onClick = onClick
    ) { RecorderLatestButtonIcon(description) }
}
