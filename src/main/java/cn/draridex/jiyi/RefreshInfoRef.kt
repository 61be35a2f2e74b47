/*
 * Exposes the model's refreshInfo as a suspend function object taking no arguments.
 */
package cn.draridex.jiyi

private class RefreshInfoRef(
    private val model: RecordingCardModel
) : suspend () -> Unit {
    override suspend fun invoke() = model.refreshInfo()
}
