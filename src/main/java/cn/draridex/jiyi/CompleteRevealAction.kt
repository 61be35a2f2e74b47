/*
 * Ends the answer reveal at once by snapping its progress to 1 without animating.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CoroutineScope

internal class CompleteRevealAction(private val reveal: AnswerRevealState) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reveal.progress.snapTo(1f)
    }
}
