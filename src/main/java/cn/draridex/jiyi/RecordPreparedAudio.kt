/*
 * Saves the prepared file's name as the item's playable value and clears any earlier error.
 */
package cn.draridex.jiyi

import java.io.File

fun recordPreparedAudio(controller: CardSyncController, item: CardSyncItem, prepared: File) {
    controller.store.update(item.copy(playable = prepared.name, error = ""))
}
