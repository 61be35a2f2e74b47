/*
 * Card sync stages; only scanning, receiving and preparing keep the wake lock.
 */
package cn.draridex.jiyi

enum class CardSyncPhase {
    IDLE,
    SCANNING,
    RECEIVING,
    PREPARING,
    WAITING_CONNECTION,
    WAITING_RECORDING,
    PAUSED,
    ERROR,
}
