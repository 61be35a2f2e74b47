/*
 * Sets the store's enabled flag to value and returns the library.
 */
package cn.draridex.jiyi

private class SetEnabledBlock(
    private val controller: VoiceprintController,
    private val value: Boolean,
) {
    suspend operator fun invoke(): VoiceprintLibrary = controller.store.enabled(value)
}
