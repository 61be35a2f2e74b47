/*
 * Exposes a model's savedDevice call as a no-argument function.
 */
package cn.draridex.jiyi

private class SavedDeviceFunction(private val receiver: RecordingCardModel) : () -> CardDevice? {
    override fun invoke(): CardDevice? = receiver.savedDevice()
}
