/*
 * Forwards the received Int to the model together with CardAction.VOICE.
 */
package cn.draridex.jiyi

internal class VoiceChange(
    private val model: RecordingCardModel
) : (Int) -> Unit {
    override fun invoke(context: Int) {
        model.action(CardAction.VOICE, context)
    }
}
