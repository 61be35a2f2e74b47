/*
 * Reads the full library from the store but returns only its revision number.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CoroutineScope

internal class ReadRevisionCall(private val controller: VoiceprintController) : suspend CoroutineScope.() -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long {
        return controller.store.read().revision
    }
}
