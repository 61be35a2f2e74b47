/*
 * True only when the selected HFP device is the sole connection.
 */
package cn.draridex.jiyi

fun canUseLegacyHeadsetRoute(
    selectedHfpConnected: Boolean,
    connectedHfpCount: Int,
): Boolean {
    return selectedHfpConnected && connectedHfpCount == 1
}
