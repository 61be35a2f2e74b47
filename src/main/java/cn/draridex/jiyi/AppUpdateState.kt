/*
 * Immutable snapshot of an update flow: the release found, check and download flags, progress,
 * downloaded file path and install status.
 */
package cn.draridex.jiyi

data class AppUpdateState(
    val release: AppRelease? = null,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val readyPath: String = "",
    val pendingInstall: Boolean = false,
    val waitingPermission: Boolean = false,
    val manual: Boolean = false,
    val message: String = "",
    val lastShownDay: String = "",
    val failureDetail: String = ""
)
