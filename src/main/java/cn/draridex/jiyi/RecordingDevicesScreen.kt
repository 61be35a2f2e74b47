/*
 * Shows the recording card screen while marking the card model's device page visible, and turns
 * scanned devices into deduplicated, ranked connection choices.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import java.io.File
import java.util.Locale

@Composable
fun RecordingDevicesScreen(
    card: RecordingCardModel,
    onBack: () -> Unit,
    onImport: (File) -> Unit,
    onOpenRecordPath: ((String) -> Unit)? = null
) {
    // Keyed on card: leaving the screen or switching to another model marks the old card hidden
    // and stops its scan.
    DisposableEffect(card) {
        card.devicePageVisible = true
        onDispose {
            card.devicePageVisible = false
            card.stopScan()
        }
    }
    RecordingCardScreen(
        card = card,
        onBack = onBack,
        onImport = onImport,
        onOpenRecordPath = onOpenRecordPath
    )
}

fun recordingDeviceChoices(
    cards: List<CardDevice>,
    connectCard: (CardDevice) -> Unit
): List<DeviceChoice> {
    // Addresses are compared case-insensitively, keeping the first occurrence; supported devices
    // sort first, then stronger signal, e.g. rssi -40 before -70.
    return cards
        .map { device ->
            DeviceChoice(
                name = device.name,
                identity = device.address,
                rssi = device.rssi,
                supported = device.protocolSupported,
                connect = { connectCard(device) }
            )
        }
        .distinctBy { it.identity.uppercase(Locale.ROOT) }
        .sortedWith(compareByDescending<DeviceChoice> { it.supported }.thenByDescending { it.rssi })
}

@Composable
fun RecordingDevicesSummary(card: RecordingCardModel, onClick: () -> Unit) {
    RecordingCardSummaryEntry(card, onClick)
}
