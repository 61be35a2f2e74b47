/*
 * Suspend block that reads the library from the controller's store; its CoroutineScope receiver is
 * unused.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CoroutineScope

internal class ReadStoreCall(private val controller: VoiceprintController) : suspend (CoroutineScope) -> VoiceprintLibrary {
    override suspend fun invoke(scope: CoroutineScope): VoiceprintLibrary {
        return controller.store.read()
    }
}
