/*
 * Applies a scan result: drops vanished files, records the selected ones, then adopts archives.
 */
package cn.draridex.jiyi

internal fun CardSyncController.commitDiscovery(device: CardDevice, discovered: List<CardFile>, selected: List<CardFile>) {
    store.removeMissing(device.address, discovered)
    store.discover(device.address, selected, true)
    adoptCardArchives(app, store, device.address)
}
