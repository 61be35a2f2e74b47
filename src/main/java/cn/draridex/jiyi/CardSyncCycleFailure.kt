/*
 * Marks the item FAILED in the store and saves the exception message, or an empty string when the
 * message is null.
 */
package cn.draridex.jiyi

fun recordCycleFailure(controller: CardSyncController, item: CardSyncItem, error: Exception) {
    controller.store.update(item.copy(status = CardSyncStatus.FAILED, error = error.message.orEmpty()))
}
