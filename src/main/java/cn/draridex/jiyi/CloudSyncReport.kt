package cn.draridex.jiyi

/**
 * Per-run counts; all zero when no account session exists. blocked counts items the run skipped.
 */
data class CloudSyncReport(val texts: Int, val conflicts: Int, val audio: Int, val blocked: Int = 0)
