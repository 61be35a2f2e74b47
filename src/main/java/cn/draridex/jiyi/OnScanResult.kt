package cn.draridex.jiyi

private suspend fun LegacyAlbetoModel.onScanResult(device: LegacyAlbetoDevice) {
    // Results that arrive after scanning has stopped are dropped, so the list stays fixed.
    if (!state.value.scanning) return
    // Replace any earlier entry for the same address, strongest signal first
    mutable.value = state.value.copy(
        devices = (state.value.devices.filter { it.address != device.address } + device)
            .sortedByDescending { it.rssi }
    )
}
