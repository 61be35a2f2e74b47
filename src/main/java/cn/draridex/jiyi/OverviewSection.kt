/*
 * Groups recording overview entries under a key, with an optional label resource and date.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes

internal data class OverviewSection(
    val key: String,
    val entries: List<RecordingOverviewEntry>,
    @StringRes val label: Int = 0,
    val date: String? = null,
)
