/*
 * Saves the error message but leaves the item's status unchanged.
 */
package cn.draridex.jiyi

internal fun CardSyncController.markPrepareFailed(item: CardSyncItem, error: Exception) = store.update(
    item.copy(error = error.message.orEmpty()))
