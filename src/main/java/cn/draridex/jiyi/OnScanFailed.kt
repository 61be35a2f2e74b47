/*
 * Stops scanning before reporting the legacy failure message as an error.
 */
package cn.draridex.jiyi

private suspend fun LegacyAlbetoModel.onScanFailed() {
    stopScan()
    error(text(R.string.albeto_legacy_failed))
}
