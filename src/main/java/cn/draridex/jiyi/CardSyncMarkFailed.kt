/*
 * Stores the item as FAILED with the exception message, or empty.
 */
package cn.draridex.jiyi

internal fun CardSyncController.markFailed(current: CardSyncItem, error: Exception) = store.update(current.copy(
    status = CardSyncStatus.FAILED, error = error.message.orEmpty()))
