/*
 * Declares a closeable guard that is fed OTA UI state and can be suspended on.
 */
package cn.draridex.jiyi

interface CardOtaProtection : AutoCloseable {
    fun update(state: CardOtaUi)
    fun checkActive()
    suspend fun awaitLoss()
}
