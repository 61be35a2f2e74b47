/*
 * Provides a name-and-audio-profile callback that does nothing.
 */
package cn.draridex.jiyi

private object CardSyncNoOp : (String, CardAudioProfile) -> Unit {
    override fun invoke(p1: String, p2: CardAudioProfile) = Unit
}
