/*
 * An immutable descriptor that pairs a section key and a title resource with a list index.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Immutable

@Immutable
data class RecordSection(
    val key: String,
    val titleRes: Int,
    val itemIndex: Int
)
