/*
 * Exposes readMembershipSerial as a suspend function object returning its bytes or null.
 */
package cn.draridex.jiyi

private class ReadMembershipSerialRef(
    private val model: RecordingCardModel
) : suspend () -> ByteArray? {
    override suspend fun invoke(): ByteArray? = model.readMembershipSerial()
}
