/*
 * Two-argument function object that hands each address and audio profile straight to the model's
 * saveAudioProfile.
 */
package cn.draridex.jiyi

private class SaveAudioProfileFromManualTransfer(
    private val model: RecordingCardModel
) : (String, CardAudioProfile) -> Unit {
    override fun invoke(address: String, profile: CardAudioProfile) {
        model.saveAudioProfile(address, profile)
    }
}
