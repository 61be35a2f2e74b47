/*
 * Composes a refresh icon button whose click adds one to the shared revision counter, and which is
 * disabled while the hashing flag is true. The click handler is remembered, so the same
 * RevisionIncrementLambda instance is reused on every recomposition. The revision and hashing
 * states come from the caller and are shared with the rest of the screen.
 */
package cn.draridex.jiyi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun IconButtonContent(
    revisionDelegate: MutableIntState,
    hashingDelegate: MutableState<Boolean>
) {
    // The click handler is created once and kept across recompositions.
    val increment = remember(revisionDelegate) { RevisionIncrementLambda(revisionDelegate) }
    RecorderIconButton(
        onClick = { increment.invoke() },
        enabled = !hashingDelegate.value,
        content = { Icon(Icons.Filled.Refresh, contentDescription = null) }
    )
}
