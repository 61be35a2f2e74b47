/*
 * Reads the voiceprint library from the controller's store when invoked.
 */
package cn.draridex.jiyi

private class ReadLibraryBlock(
    private val controller: VoiceprintController,
) {
    suspend operator fun invoke(): VoiceprintLibrary = controller.store.read()
}
