/*
 * Renders a connected recorder's status card and a tile-style action button with Jetpack Compose.
 * RecordingDeviceConsole checks the battery and storage inputs up front, then builds a header, a
 * storage row and an optional charging line. The header holds the name, optional identity, a
 * connectivity and battery cluster, and optional refresh and overflow buttons. The overflow button
 * either hands off to onMore or opens a dropdown whose open flag is remembered across
 * recompositions. ConsoleBatteryIcon is a private canvas helper drawn inside the header's status
 * row, while ConsoleControlAction picks its colors from its enabled, danger and primary flags.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Draws a battery outline, a terminal nub on the right and a fill bar whose width is proportional
 * to percent; a null or zero percent draws the empty outline only.
 */
@Composable
private fun ConsoleBatteryIcon(percent: Int?) {
    // Null counts as 100 so an unknown level is not shown in the error color; the threshold is
    // inclusive, so 15 is red and 16 uses the accent.
    val color = if ((percent ?: 100) <= 15) MaterialTheme.colorScheme.error else recorderAccent
    Canvas(modifier = Modifier.size(width = 28.dp, height = 18.dp)) {
        val strokeWidth = 1.2.dp.toPx()
        // The body spans 18% to 82% of the height and the nub spans 37% to 63%, so both are
        // centred at half height; the nub sits at 93% to 100% of the width, just past the 87%
        // body.
        val bodyTop = size.height * 0.18f
        val bodyWidth = size.width * 0.87f
        val bodyHeight = size.height * 0.64f
        // Shifting the left edge by half the stroke keeps the outline's left side inside the
        // canvas instead of clipped.
        drawRoundRect(
            color = color,
            topLeft = Offset(strokeWidth / 2f, bodyTop),
            size = Size(bodyWidth, bodyHeight),
            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            style = Stroke(width = strokeWidth),
        )
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width * 0.93f, size.height * 0.37f),
            size = Size(size.width * 0.07f, size.height * 0.26f),
            cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx()),
        )
        // Example on the 28dp-wide canvas: bodyWidth is 24.36dp, minus two 2.5dp insets gives
        // 19.36dp, so 50% fills 9.68dp; the card passes only null or 0..100 here.
        if (percent != null && percent > 0) {
            val inset = 2.5.dp.toPx()
            drawRoundRect(
                color = color,
                topLeft = Offset(inset, bodyTop + inset),
                size = Size((bodyWidth - inset * 2f) * percent / 100f, bodyHeight - inset * 2f),
                cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx()),
            )
        }
    }
}

/**
 * All inputs are plain values and callbacks; the only internal state is whether the local overflow
 * menu is open.
 */
@Composable
fun RecordingDeviceConsole(
    name: String,
    status: String,
    battery: Int?,
    charging: Boolean,
    freeBytes: Long?,
    totalBytes: Long?,
    canRefresh: Boolean,
    canDisconnect: Boolean,
    onRefresh: () -> Unit,
    onDisconnect: () -> Unit,
    onDetails: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    showRefresh: Boolean = true,
    compactStorage: Boolean = false,
    showActions: Boolean = true,
    serialNumber: String? = null,
    embedded: Boolean = false,
    deviceModel: String? = null,
    firmwareVersion: String? = null,
    bluetoothConnected: Boolean = true,
    wifiConnected: Boolean? = null,
) {
    // Only the fallback dropdown reads this; when onMore is supplied it is never set to true.
    var menu by remember { mutableStateOf(false) }
    // Shadows the parameter so every later use sees the checked value: a reading such as -1 or 101
    // becomes null and is shown as a dash.
    val battery = battery?.takeIf { it in 0..100 }
    // Requires both sizes, a non-negative free value and a positive total; the positive total also
    // keeps the progress division below from dividing by zero.
    val storageKnown = freeBytes != null && totalBytes != null && freeBytes >= 0L && totalBytes > 0L
    // Embedded mode drops the card background and corner rounding so the content blends into a
    // surrounding container.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = if (embedded) RoundedCornerShape(0.dp) else RoundedCornerShape(16.dp),
        color = if (embedded) Color.Transparent else recorderSurface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            text = name,
                            color = recorderInk,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The identity block appears only when a serial number exists; the status
                        // row below adds 3dp of top padding in the same case.
                        if (serialNumber != null) RecordingCardIdentity(serialNumber, deviceModel, firmwareVersion)
                    }
                    // The status row is announced as one comma-separated summary
                    // instead of its individual icons and labels.
                    val deviceSummary = listOf(
                        status,
                        wifiConnected?.let {
                            // A null Wi-Fi state leaves no entry, filterNotNull drops it and the
                            // missing charging entry, and distinct removes a repeat such as a
                            // status text equal to the charging label.
                            if (it) stringResource(R.string.card_wifi_connected)
                            else stringResource(R.string.card_wifi_not_connected)
                        },
                        "${stringResource(R.string.card_summary_battery)} ${battery?.let { "$it%" } ?: "—"}",
                        if (charging) stringResource(R.string.card_summary_charging) else null,
                    ).filterNotNull().distinct().joinToString(", ")
                    // Top alignment keeps the cluster beside the name line, and
                    // clearAndSetSemantics replaces the icons' and text's own semantics with the
                    // single summary.
                    Row(
                        modifier = Modifier
                            .align(Alignment.Top)
                            .padding(top = if (serialNumber != null) 3.dp else 0.dp)
                            .clearAndSetSemantics { contentDescription = deviceSummary },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        RecordingConnectionIcons(bluetoothConnected, wifiConnected)
                        ConsoleBatteryIcon(battery)
                        // Uses the same null-as-100 and at-most-15 rule as the icon so text and
                        // drawing turn red together.
                        Text(
                            text = battery?.let { "$it%" } ?: "—",
                            style = MaterialTheme.typography.labelSmall,
                            color = if ((battery ?: 100) <= 15) MaterialTheme.colorScheme.error else recorderMuted,
                        )
                    }
                }
                // Refresh needs both flags; showActions alone turning off hides refresh and the
                // overflow button together.
                if (showActions && showRefresh) {
                    RecorderIconButton(onClick = onRefresh, enabled = canRefresh) {
                        Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
                    }
                }
                if (showActions) {
                    Box(contentAlignment = Alignment.TopStart) {
                        // onMore takes precedence, so when it is given, the details and disconnect
                        // items below are not reachable from this button.
                        RecorderIconButton(onClick = {
                            if (onMore != null) {
                                onMore()
                            } else {
                                menu = true
                            }
                        }) {
                            Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
                        }
                        // Placing the menu in the same Box as the button anchors it at the
                        // button's top-start corner.
                        RecorderDropdownMenu(expanded = menu, onDismiss = { menu = false }) {
                            if (onDetails != null) {
                                // The menu is closed before the callback runs, so it is already
                                // dismissed whatever the callback does; the details item exists
                                // only when onDetails is given.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.card_menu_details)) },
                                    onClick = {
                                        menu = false
                                        onDetails()
                                    },
                                )
                            }
                            // Disconnect is always listed but disabled when canDisconnect is
                            // false.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.card_menu_disconnect)) },
                                onClick = {
                                    menu = false
                                    onDisconnect()
                                },
                                enabled = canDisconnect,
                            )
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_console_storage),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = recorderAccent,
                )
                // Non-breaking spaces keep each number with its unit on one line; compact mode
                // shows only the free amount, otherwise "free / total".
                val storageText = if (storageKnown) {
                    // storageKnown has already shown both values are non-null, but because that
                    // check lives in a separate val the compiler does not smart-cast, hence the
                    // assertions.
                    val free = storageCapacityText(freeBytes!!).replace(' ', '\u00A0')
                    if (compactStorage) free else "$free / ${storageCapacityText(totalBytes!!).replace(' ', '\u00A0')}"
                } else "—"
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = stringResource(R.string.card_summary_free),
                        style = MaterialTheme.typography.labelMedium,
                        color = recorderMuted,
                    )
                    Text(
                        text = storageText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = recorderInk,
                    )
                    if (storageKnown) {
                        // The bar shows the free fraction, not the used one: 8 GB free of 32 GB
                        // gives 0.25; the elvis fallbacks do not come into play because
                        // storageKnown already requires both values.
                        LinearProgressIndicator(
                            progress = { (freeBytes ?: 0L).toFloat() / (totalBytes ?: 1L).toFloat() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(4.dp),
                            color = recorderAccent,
                            trackColor = recorderSoftOrange,
                        )
                    }
                }
            }
            // Charging is both announced in the status summary and shown here as visible text.
            if (charging) {
                Text(
                    text = stringResource(R.string.card_summary_charging),
                    style = MaterialTheme.typography.bodySmall,
                    color = recorderAccent,
                )
            }
        }
    }
}

/**
 * A tall tappable tile with an icon above a centred label, whose colors come from the theme and
 * the flags.
 */
@Composable
fun ConsoleControlAction(
    label: String,
    icon: Int,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    danger: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // Disabled wins over danger, which wins over primary, so a disabled danger action still gets
    // the neutral surface-variant look.
    val container = when {
        !enabled -> colors.surfaceVariant
        danger -> colors.errorContainer
        primary -> colors.primary
        else -> colors.primaryContainer
    }
    val foreground = when {
        !enabled -> recorderMuted
        danger -> colors.onErrorContainer
        primary -> colors.onPrimary
        else -> colors.onPrimaryContainer
    }
    // The caller's modifier is applied first and then a 104dp minimum height, so tiles in a row
    // share at least that height.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 104.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = container,
        contentColor = foreground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        ) {
            // The icon has no description because the label text below already names the action
            // for accessibility.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(34.dp),
            )
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}
