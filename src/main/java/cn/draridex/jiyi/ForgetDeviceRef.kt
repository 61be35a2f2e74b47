/*
 * Callable that calls forgetDevice on the held model each time it runs.
 */
package cn.draridex.jiyi

internal class ForgetDeviceRef(private val receiver: RecordingCardModel) : () -> Unit { override fun invoke() = receiver.forgetDevice()
    }
