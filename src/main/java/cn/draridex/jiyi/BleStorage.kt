/*
 * State transformer that sets storage figures only while the device is connected.
 */
package cn.draridex.jiyi

private class BleStorage(private val total: Long, private val free: Long) : (AlbetoState) -> AlbetoState {
    override fun invoke(state: AlbetoState) = if (!state.connected) state else state.copy(storageTotal = total, storageFree = free)
}
