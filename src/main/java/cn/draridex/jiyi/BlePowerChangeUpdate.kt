/*
 * State reducer that changes only the battery level while connected, leaving the charging flag and
 * any disconnected state as they are.
 */
package cn.draridex.jiyi

private class BlePowerChangeUpdate(
    private val power: Int,
) : (AlbetoState) -> AlbetoState {
    override operator fun invoke(state: AlbetoState): AlbetoState =
        if (state.connected) {
            state.copy(
                batteryLevel = power,
            )
        } else {
            state
        }
}
