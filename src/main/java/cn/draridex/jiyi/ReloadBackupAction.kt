/*
 * Wraps reloadBackup on the given model as a no-argument function value.
 */
package cn.draridex.jiyi

private class ReloadBackupAction(private val model: RecorderViewModel) : () -> Unit {
    override fun invoke() = model.reloadBackup()
}
