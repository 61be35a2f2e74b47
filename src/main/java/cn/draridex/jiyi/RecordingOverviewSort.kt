/*
 * Lists the sort orders a recording overview can use, each tied to a title string resource.
 */
package cn.draridex.jiyi

enum class RecordingOverviewSort(val titleRes: Int) {
    TIME(R.string.chapters_sort_time),
    IMPORTANCE(R.string.chapters_sort_importance),
    CATEGORY(R.string.chapters_sort_category),
}
