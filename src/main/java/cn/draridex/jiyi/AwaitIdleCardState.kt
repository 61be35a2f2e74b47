/*
 * Suspends until the state is idle with no transfer running.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.flow.first

suspend fun RecordingCardModel.awaitIdleCardState() = state.first { it.idle && it.transfer == null }
