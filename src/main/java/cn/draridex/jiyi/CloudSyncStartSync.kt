/*
 * Packs sync's arguments into a no-argument callback, so UI code can start a sync without holding
 * them itself.
 */
package cn.draridex.jiyi

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class CloudSyncStartSync(
    private val available: Boolean,
    private val scope: CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val context: Context,
    private val repository: HistoryRepository,
    private val error: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Always passes true as the last argument; busy and error are the caller's own Compose
        // states, handed to sync as they are.
        sync(available, scope, busy, context, repository, error, true)
    }
}
