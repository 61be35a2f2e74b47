package cn.draridex.jiyi

/**
 * Per-run counts; all zero when no account session exists.
 */
data class CloudSyncReport(val texts: Int, val conflicts: Int, val audio: Int)
