/*
 * Adds a chunk's size to the state's streamBytes, so 1000 plus 512 gives 1512.
 */
package cn.draridex.jiyi

class StreamBytesUpdater(private val model: RecordingCardModel, private val bytes: ByteArray) {
    suspend operator fun invoke() {
        model.mutable.value = model.state.value.copy(streamBytes = model.state.value.streamBytes + bytes.size)
    }
}
