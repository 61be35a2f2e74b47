/*
 * Adds newly found card files to the store, then flags stored entries that are not yet playable
 * for automatic transcription, and finally adopts card archives for that device.
 */
package cn.draridex.jiyi

fun syncDiscoveredCards(controller: CardSyncController, device: CardDevice, discovered: List<CardFile>) {
    controller.store.discover(
            device.address,
            discovered.filterNot {
                // completionBefore is read again for each file; when it is null, no file is
                // skipped.
                val before = controller.completionBefore
                before != null && before.contains(recordingIdentity(it))
            },
            true
        )
    val before = controller.completionBefore
    // This runs only when completionBefore is set: entries outside it that have no playable file
    // get autoTranscribe turned on.
    if (before != null) {
        controller.store.list(device.address)
            .filter { recordingIdentity(it.entry()) !in before && !it.autoTranscribe && it.playable.isBlank() }
            .forEach { controller.store.update(it.copy(autoTranscribe = true)) }
    }
    adoptCardArchives(controller.app, controller.store, device.address)
}
