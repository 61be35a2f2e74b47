/*
 * Importance levels ranked 3 down to 0, each paired with a string resource for its title.
 */
package cn.draridex.jiyi

enum class RecordingImportance(
    val rank: Int,
    val titleRes: Int,
) {
    IMPORTANT(3, R.string.chapters_important),
    NORMAL(2, R.string.chapters_normal),
    LATER(1, R.string.chapters_low_priority),
    UNRATED(0, R.string.chapters_unrated),
}
