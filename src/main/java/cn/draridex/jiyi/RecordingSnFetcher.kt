/*
 * Returns the gateway's possibly-null reply to CardAction.SN.
 */
package cn.draridex.jiyi

class RecordingSnFetcher(private val model: RecordingCardModel) {
    suspend operator fun invoke(): ByteArray? = model.gateway.command(CardAction.SN)
}
