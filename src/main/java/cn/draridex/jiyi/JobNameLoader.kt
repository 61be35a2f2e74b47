/*
 * Maps each stored record's jobId to its name, with later duplicates winning.
 */
package cn.draridex.jiyi

import android.content.Context

internal suspend fun loadJobNames(context: Context): Map<String, String> =
    HistoryRepository(context).allRecords().associate { it.jobId to it.name }
