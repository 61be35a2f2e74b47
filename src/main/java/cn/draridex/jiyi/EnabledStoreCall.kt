/*
 * Suspend block that passes the on/off flag to the store's enabled call and returns the resulting
 * library; the scope is unused.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CoroutineScope

internal class EnabledStoreCall(
    private val controller: VoiceprintController,
    private val value: Boolean
) : suspend (CoroutineScope) -> VoiceprintLibrary {
    override suspend fun invoke(scope: CoroutineScope): VoiceprintLibrary {
        return controller.store.enabled(value)
    }
}
