/*
 * Deletes the entry for id through the controller's store and returns the library that the store
 * yields.
 */
package cn.draridex.jiyi

private class DeleteLibraryBlock(
    private val controller: VoiceprintController,
    private val id: String,
) {
    suspend operator fun invoke(): VoiceprintLibrary = controller.store.delete(id)
}
