/*
 * Callable that calls disconnect on the held model each time it runs.
 */
package cn.draridex.jiyi

internal class DisconnectRef(private val receiver: RecordingCardModel) : () -> Unit { override fun invoke() = receiver.disconnect() }
