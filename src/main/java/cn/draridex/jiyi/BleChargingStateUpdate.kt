/*
 * State reducer that stores the battery level and charging flag only while connected; a
 * disconnected state is returned unchanged.
 */
package cn.draridex.jiyi

private class BleChargingStateUpdate(
    private val level: Int,
    private val isCharging: Boolean,
) : (AlbetoState) -> AlbetoState {
    override operator fun invoke(state: AlbetoState): AlbetoState =
        if (state.connected) {
            state.copy(
                batteryLevel = level,
                batteryCharging = isCharging,
            )
        } else {
            state
        }
}
