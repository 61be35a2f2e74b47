/*
 * Adapts the model's saveAudioProfile to a two-argument function type, passing the address and
 * profile through unchanged.
 */
package cn.draridex.jiyi

private class SaveAudioProfileFromSynchronizer(
    private val model: RecordingCardModel
) : (String, CardAudioProfile) -> Unit {
    override fun invoke(address: String, profile: CardAudioProfile) {
        model.saveAudioProfile(address, profile)
    }
}
