/*
 * Lists card files while holding the command mutex, so the listing can't overlap other commands
 * that take the same lock.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.sync.withLock

suspend fun discoverCardFiles(controller: CardSyncController): List<CardFile> {
    return controller.commandMutex.withLock { controller.files() }
}
