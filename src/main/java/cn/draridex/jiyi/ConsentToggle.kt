/*
 * Callable that writes each Boolean it receives into the shared consent state.
 */
package cn.draridex.jiyi

private class ConsentToggle(
    private val consent: androidx.compose.runtime.MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        consent.value = value
    }
}
