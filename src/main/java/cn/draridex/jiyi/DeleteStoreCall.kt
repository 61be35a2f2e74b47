/*
 * Suspend block that deletes the entry with the given id through the controller's store and
 * returns the library that call yields.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CoroutineScope

internal class DeleteStoreCall(
    private val controller: VoiceprintController,
    private val id: String
) : suspend (CoroutineScope) -> VoiceprintLibrary {
    override suspend fun invoke(scope: CoroutineScope): VoiceprintLibrary {
        return controller.store.delete(id)
    }
}
