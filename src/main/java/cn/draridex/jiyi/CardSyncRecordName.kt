/*
 * Saves the prepared file's name on the item and clears its error.
 */
package cn.draridex.jiyi

import java.io.File

internal fun CardSyncController.recordPreparedName(item: CardSyncItem, prepared: File) = store.update(item.copy(
    playable = prepared.name, error = ""))
