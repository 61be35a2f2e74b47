/*
 * Sends the serial-number command through the gateway and returns the raw reply bytes.
 */
package cn.draridex.jiyi

suspend fun RecordingCardModel.readMembershipSerialBytes(): ByteArray {
    return gateway.command(CardAction.SN)
}
