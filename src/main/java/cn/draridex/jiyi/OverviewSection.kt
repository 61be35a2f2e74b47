/*
 * Groups recording overview entries under a key, with an optional label resource and date.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes

/**
 * A label of 0 means there is no group header. key is unique per section because it combines a
 * prefix with a day, enum name or kind.
 */
internal data class OverviewSection(
    val key: String,
    val entries: List<RecordingOverviewEntry>,
    @StringRes val label: Int = 0,
    val date: String? = null,
)
