/*
 * Shows the wait-for-network message at zero progress for the record.
 */
package cn.draridex.jiyi

internal class RetryNetworkAction(
    private val service: ProcessingService,
    private val item: PendingRecord
) { operator fun invoke() = service.run { update(item.path, getString(R.string.processing_wait_network), 0.0, item.name, true) } }
