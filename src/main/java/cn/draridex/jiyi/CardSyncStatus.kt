/*
 * A four-value status enum, separate from the CardSyncPhase stages.
 */
package cn.draridex.jiyi

enum class CardSyncStatus {
    QUEUED,
    RECEIVING,
    SAVED,
    FAILED,
}
