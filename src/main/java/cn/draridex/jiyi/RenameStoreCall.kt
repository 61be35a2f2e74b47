/*
 * Suspend block that forwards an id and a new name to the store's rename call and returns the
 * library that call yields.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CoroutineScope

internal class RenameStoreCall(
    private val controller: VoiceprintController,
    private val id: String,
    private val name: String
) : suspend (CoroutineScope) -> VoiceprintLibrary {
    override suspend fun invoke(scope: CoroutineScope): VoiceprintLibrary {
        return controller.store.rename(id, name)
    }
}
