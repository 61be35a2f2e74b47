/*
 * Runs a firmware-check operation while holding commandMutex, so it cannot overlap other work
 * locked on that mutex.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.sync.withLock

internal suspend fun RecordingCardModel.commandLockedFirmwareCheck(
    operation: suspend () -> Pair<CardInfo, ByteArray>
): Pair<CardInfo, ByteArray> = commandMutex.withLock {
    operation()
}
